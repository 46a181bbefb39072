/*
 * Extends TransactionManagerAround with a variant that opens and closes data-source connections
 * around the call but never attaches them to ActiveJDBC DB objects. For that reason Conn names are
 * neither used nor validated. It commits on normal return and rolls back on any throwable.
 */
package com.galnovex.f4.mvc.aop;

import com.galnovex.f4.mvc.annotation.Conn;
import com.galnovex.f4.mvc.annotation.Txn;

import org.aspectj.lang.ProceedingJoinPoint;

public class TransactionManagerAroundSimple extends TransactionManagerAround {
	@Override
	protected void annotationCheck(Txn txn, Conn con, String clazz, String method) throws Exception {
		if (txn != null) {
			String txnId = txn.id();
			if (txnId.trim().equals("")) {
				throw new Exception("id of annotation Txn in class [" + clazz + "] method [" + method + "] can not be empty!");
			}
		}
		if (con != null) {
			String[] ids = con.ids();
			if (ids.length == 0) {
				throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] can not be an empty array!");
			}
			for (String id : ids) {
				if ((id == null) || (id.trim().equals(""))) {
					throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] can not have null or empty member!");
				}
			}
		}
	}

	@Override
	protected Object doAround(ProceedingJoinPoint pjp, Txn txn, Conn con,
			boolean around, String tenantId) throws Throwable {
		try {
			if (around) {
				// The transaction comes from the Txn id and timeout first, then from the tenant id
				// as passed in, then from the default.
				if (txn != null) {
					logger.info("Use customized txn, ID: {}, Timeout: {}", txn.id(), txn.timeout());
					this.dbService.beginTxnById(txn.id(), txn.timeout());
				} else if (this.isTenant) {
					this.dbService.beginTxn(tenantId);
				} else {
					this.dbService.beginTxn();
				}
				if (con != null) {
					logger.info("Use customized con, IDs: {}, Names: {}", con.ids(), con.names());
					String[] ids = con.ids();
					if ((ids != null) && (ids.length > 0)) {
						for (int i = 0; i < ids.length; i++) {
							// The returned connection is not kept here; the finally block closes
							// each one by the same id.
							this.dbService.openConnById(ids[i]);
						}
					}
				} else if (this.isTenant) {
					this.dbService.openConn(tenantId);
				} else {
					this.dbService.openConn();
				}
			}
			Object object = pjp.proceed();
			if (around) {
				this.dbService.endTxn(true);
			}
			return object;
		} catch (Throwable e) {
			logger.error(e.getMessage());
			if (around) {
				this.dbService.endTxn(false);
			}
			throw e;
		} finally {
			// On success and failure alike, closes every id in order and calls clean last.
			if (around) {
				if (con != null) {
					String[] ids = con.ids();
					if ((ids != null) && (ids.length > 0)) {
						for (int i = 0; i < ids.length; i++) {
							this.dbService.closeConnById(ids[i]);
						}
					}
				} else {
					this.dbService.closeConn();
				}
				this.dbService.clean();
			}
		}
	}
}
