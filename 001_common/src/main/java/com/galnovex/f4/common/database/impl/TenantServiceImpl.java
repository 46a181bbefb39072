/*
 * Keeps an in-memory registry of tenants read from the table f4_tenant_info. It is keyed by the
 * upper-cased TENANT_ID, and each entry maps a column name to its string value. In multi-tenant
 * mode, init loads the registry once and then a timer reloads it periodically by swapping in a
 * whole new map, so readers may run alongside a reload. Lookups that find no map yet also trigger
 * a load. Every load runs inside a transaction opened on the configured default transaction, data
 * source and schema.
 */
package com.galnovex.f4.common.database.impl;

import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.TenantService;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;

public class TenantServiceImpl implements TenantService {

	private static final Logger logger = LoggerFactory.getLogger(TenantServiceImpl.class);

	/**
	 * Null until the first load. Each successful load replaces the reference instead of mutating
	 * the map, so a caller holding an older map keeps an unchanging snapshot.
	 */
	private Map<String, Map<String, String>> tsMap;

	private DBServiceImpl dbService;

	private Timer timer = null;

	/**
	 * When false, nothing is ever loaded and getValue answers null for every tenant.
	 */
	@Value("${f4.multi.tenant}")
	public boolean isTenant = false;
	@Value("${f4.def.txn}")
	public String defTxn;
	@Value("${f4.def.ds}")
	public String defDs;
	@Value("${f4.def.schema}")
	public String defSchema;
	@Autowired
	ApplicationContext ac;

	@PostConstruct
	public void init() {

		// Must be set before any loadTenantInfo call, because loading uses it for the transaction,
		// connection and cleanup.
		dbService = (DBServiceImpl) ac.getBean(DBService.class);

		if (isTenant) {
			// The first load is synchronous so the registry is filled before the timer's first
			// run, which comes only after one full period.
			loadTenantInfo();
			timer = new Timer("TenantInfoLoader");
			// Fixed-rate schedule with delay and period of 300000 ms; runs happen on the timer
			// thread, concurrently with request threads reading tsMap.
			timer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					loadTenantInfo();
				}
			}, 1000 * 60 * 5, 1000 * 60 * 5); // 5分钟一次

			logger.info("TenantInfoLoader has been scheduled to start!");
		}
	}

	@PreDestroy
	public void destory() {
		// The timer exists only in multi-tenant mode, so there is nothing to cancel otherwise.
		if (isTenant && timer != null) {
			timer.cancel();
			timer = null;
			logger.info("TenantInfoLoader will be stop!");
		}
	}

	@Override
	public Map<String, Map<String, String>> getAll() {
		if (tsMap == null && isTenant) {
			loadTenantInfo();
		}
		// Without multi-tenant mode nothing is loaded, and the registry is empty.
		return tsMap != null ? tsMap : new HashMap<String, Map<String, String>>();
	}

	@Override
	public Map<String, Map<String, String>> getValid() {
		// Builds a fresh filtered map on every call, so changes to it do not affect the registry.
		Map<String, Map<String, String>> all = getAll();
		Map<String, Map<String, String>> ret = new HashMap<String, Map<String, String>>();
		for (String key : all.keySet()) {
			// Status is compared as the string "1"; a null or any other status excludes the
			// tenant.
			if ("1".equals(all.get(key).get("TENANT_STATUS"))) {
				ret.put(key, all.get(key));
			}
		}
		return Collections.synchronizedMap(ret);
	}

	@Override
	public Map<String, String> getById(String tenantId) {
		if (tsMap == null && isTenant) {
			loadTenantInfo();
		}
		// Ids are stored upper-cased, so a lower-case id finds nothing and null is returned.
		return tsMap != null ? tsMap.get(tenantId) : null;
	}

	@Override
	public String getSchemaName(String tenantId) {

		return getValue(tenantId, "SCHEMA_NAME");
	}

	@Override
	public String getDataSourceName(String tenantId) {

		return getValue(tenantId, "DATASOURCE_NAME");
	}

	@Override
	public String getTxnName(String tenantId) {

		return getValue(tenantId, "TXN_NAME");
	}

	private boolean loadTenantInfo() {

		try {
			dbService.beginTxnById(defTxn, 30);
			Connection conn = dbService.openConnById(defDs, defSchema);

			JdbcTemplate tpl = new JdbcTemplate(conn);

			List<Map<String, String>> ret = tpl.query("select * from f4_tenant_info",
					new JdbcTemplate.RowMapper<Map<String, String>>() {

						@Override
						public Map<String, String> mapper(ResultSet rs) throws Exception {
							Map<String, String> tenant = new HashMap<String, String>();

							// A null TENANT_ID throws here, which aborts the whole load and keeps
							// the previous registry.
							tenant.put("TENANT_ID", rs.getString("TENANT_ID").toUpperCase());
							tenant.put("TENANT_NAME", rs.getString("TENANT_NAME"));
							tenant.put("DATASOURCE_NAME", rs.getString("DATASOURCE_NAME"));
							tenant.put("TXN_NAME", rs.getString("TXN_NAME"));
							tenant.put("SCHEMA_NAME", rs.getString("SCHEMA_NAME"));
							tenant.put("TENANT_STATUS", rs.getString("TENANT_STATUS"));

							return Collections.synchronizedMap(tenant);
						}
					});

			Map<String, Map<String, String>> mps = new HashMap<String, Map<String, String>>();
			for (Map<String, String> t : ret) {
				// If two rows share an id after upper-casing, the later row overwrites the earlier
				// one.
				mps.put(t.get("TENANT_ID"), t);
			}

			tsMap = Collections.synchronizedMap(mps);

			dbService.endTxn(true);
			return true;
		} catch (Throwable t) {
			logger.error(t.getMessage(), t);
			try {
				dbService.endTxn(false);
				return false;
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		} finally {
			// After a failed first load this leaves an empty map, so getAll and getById stop
			// retrying and wait for the timer's next run.
			if (tsMap == null) {
				tsMap = new HashMap<String, Map<String, String>>();
			}
			// Runs on success and on failure alike, after the transaction has been ended.
			dbService.clean();
		}
		return false;
	}

	private String getValue(String tenantId, String columnName) {
		// The column name is one of the keys set by the row mapper, for example "SCHEMA_NAME".
		if (tenantId == null || columnName == null || !isTenant) {
			return null;
		}
		if (tsMap == null) {
			loadTenantInfo();
		}
		if (!tsMap.containsKey(tenantId)) {
			return null;
		}
		return tsMap.get(tenantId).get(columnName);
	}
}
