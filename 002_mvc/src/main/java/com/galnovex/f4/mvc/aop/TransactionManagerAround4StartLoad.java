/*
 * Replaces the inherited init with the same startup registry load, run over the default data
 * source under a configurable DB name. If the load fails, it rolls back and rethrows before
 * cleaning up.
 */
package com.galnovex.f4.mvc.aop;

import javax.annotation.PostConstruct;

import org.javalite.activejdbc.DB;
import org.javalite.activejdbc.RegistryInit;

public class TransactionManagerAround4StartLoad extends TransactionManagerAround {
	private String dbName = "default";

	@Override
	@PostConstruct
	public void init() throws Throwable {
		logger.info("{} start to initialize", getClass().getName());
		
		DB db = null;
		try {
			// The connection is attached under dbName, so RegistryInit.init works on whatever name
			// was set.
			this.dbService.beginTxnById(this.dbService.defTxn, -1);
			db = new DB(dbName);
			db.attach(this.dbService.openConnById(this.dbService.defDs, 
												  this.dbService.defSchema));
			RegistryInit.init(dbName);

			this.dbService.endTxn(true);
		} catch (Throwable e) {
			this.dbService.endTxn(false);
			logger.error(e.getMessage());
			throw e;
		} finally {
			if (db != null) {
				db.detach();
			}
			this.dbService.closeConnById(this.dbService.defDs);

			this.dbService.clean();
		}
		
		logger.info("{} has been initialized", getClass().getName());
	}
	
	public String getDbName() {
		return dbName;
	}

	/**
	 * A new name takes effect only if it is set before init runs.
	 */
	public void setDbName(String dbName) {
		this.dbName = dbName;
	}
}
