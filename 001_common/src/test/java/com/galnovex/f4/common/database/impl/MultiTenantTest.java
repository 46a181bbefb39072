/*
 * Sets up two tenant schemas plus tenant and data source rows, then tests TenantService,
 * DataSourceService and DBService in multi-tenant mode. start and stop are public and static so
 * that TenantUtilsTest reuses the same fixtures. start creates both schemas from
 * sql/f4_common.sql, writes three tenant rows and one data source row into the main schema, saves
 * f4.multi.tenant and builds a context with multi-tenancy on. stop undoes each step in reverse.
 * The tests check upper-cased registry keys, exclusion by status, and that a tenant's txn writes
 * only into its own schema.
 */
package com.galnovex.f4.common.database.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.DataSourceService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.TenantService;
import com.mchange.v2.c3p0.ComboPooledDataSource;

/** Multi tenant: the tenant registry, tenant data sources and DBServiceImpl inside a tenant's schema. */
public class MultiTenantTest {

	/**
	 * Tenant schemas take the main test schema's name plus a suffix; t0's schema is never created.
	 */
	public static final String T1_SCHEMA = TestDb.SCHEMA + "_t1";
	public static final String T2_SCHEMA = TestDb.SCHEMA + "_t2";
	/**
	 * Holds the f4.multi.tenant value read just before TestDb.context(true), so stop can restore
	 * it; null means the property was unset.
	 */
	private static String multiTenant;

	private static ClassPathXmlApplicationContext ctx;
	private static DBService db;

	/**
	 * Tenant t1 on the bean data source "ds", t2 on "ds_t2" of f4_datasource_info, t0 not valid; then a
	 * multi-tenant context. stop() undoes it.
	 */
	public static ClassPathXmlApplicationContext start() throws Exception {
		TestDb.createSchema(T1_SCHEMA, "sql/f4_common.sql");
		TestDb.createSchema(T2_SCHEMA, "sql/f4_common.sql");
		try (Connection conn = TestDb.connect()) {
			JdbcTemplate tpl = new JdbcTemplate(conn);
			// Clears rows left by an earlier run before inserting the same IDs.
			deleteRows(tpl);
			String sql = "insert into f4_tenant_info (TENANT_ID, TENANT_NAME, DATASOURCE_NAME, TXN_NAME, SCHEMA_NAME, TENANT_STATUS)"
					+ " values (?, ?, ?, ?, ?, ?)";
			// t1 reuses the bean data source "ds" and txn "txn"; t2 names "ds_t2", which exists
			// only as the f4_datasource_info row inserted below.
			tpl.execute(sql, "t1", "tenant 1", "ds", "txn", T1_SCHEMA, 1);
			tpl.execute(sql, "t2", "tenant 2", "ds_t2", "txn_t2", T2_SCHEMA, 1);
			// TENANT_STATUS 0 keeps t0 in getAll but out of getValid.
			tpl.execute(sql, "t0", "tenant 0", "ds", "txn", TestDb.SCHEMA + "_t0", 0);
			tpl.execute("insert into f4_datasource_info (DATASOURCE_ID, DRIVER, URL, USR, PWD) values (?, ?, ?, ?, ?)",
					"ds_t2", "com.mysql.cj.jdbc.Driver", TestDb.URL, TestDb.USER, TestDb.PASSWORD);
		}
		multiTenant = System.getProperty("f4.multi.tenant");
		return TestDb.context(true);
	}

	public static void stop(ClassPathXmlApplicationContext ctx) throws Exception {
		((ComboPooledDataSource) ctx.getBean(DataSourceService.class).getDs("ds_t2")).close();
		ctx.close();
		// Puts the property back as it was, clearing it if it was unset, so contexts built later
		// in the same JVM see the original setting.
		if (multiTenant == null) {
			System.clearProperty("f4.multi.tenant");
		} else {
			System.setProperty("f4.multi.tenant", multiTenant);
		}
		try (Connection conn = TestDb.connect()) {
			deleteRows(new JdbcTemplate(conn));
		}
		// Backticks quote the schema names, which are derived from TestDb.SCHEMA.
		TestDb.exec("drop database if exists `" + T1_SCHEMA + "`", "drop database if exists `" + T2_SCHEMA + "`");
	}

	private static void deleteRows(JdbcTemplate tpl) throws Exception {
		tpl.execute("delete from f4_tenant_info where TENANT_ID in (?, ?, ?)", "t0", "t1", "t2");
		tpl.execute("delete from f4_datasource_info where DATASOURCE_ID = ?", "ds_t2");
	}

	@BeforeClass
	public static void startContext() throws Exception {
		ctx = start();
		db = ctx.getBean(DBService.class);
	}

	@AfterClass
	public static void stopContext() throws Exception {
		stop(ctx);
	}

	@After
	public void clean() {
		db.clean();
	}

	@Test
	public void registryHoldsTenantsByUpperCasedIdAndKeepsTheValidApart() {
		TenantService ts = ctx.getBean(TenantService.class);
		// Rows were inserted with lower-case IDs, yet the keys come back as "T0", "T1" and "T2".
		assertTrue(ts.getAll().keySet().containsAll(Arrays.asList("T0", "T1", "T2")));
		Map<String, Map<String, String>> valid = ts.getValid();
		assertTrue(valid.keySet().containsAll(Arrays.asList("T1", "T2")));
		assertFalse(valid.containsKey("T0"));
		assertEquals("tenant 1", ts.getById("T1").get("TENANT_NAME"));
		// Lookup is case-sensitive on the upper-cased keys, so "t1" finds nothing.
		assertNull(ts.getById("t1"));
		assertEquals(T2_SCHEMA, ts.getSchemaName("T2"));
		assertEquals("ds_t2", ts.getDataSourceName("T2"));
		assertEquals("txn_t2", ts.getTxnName("T2"));
	}

	@Test
	public void registryIsEmptyWhenMultiTenancyIsOff() {
		// A context with multi-tenancy off leaves the registry empty and every lookup null,
		// although the tenant rows exist; try-with-resources closes this second context.
		try (ClassPathXmlApplicationContext off = TestDb.context(false)) {
			TenantService ts = off.getBean(TenantService.class);
			assertTrue(ts.getAll().isEmpty());
			assertTrue(ts.getValid().isEmpty());
			assertNull(ts.getById("T1"));
			assertNull(ts.getSchemaName("T1"));
			assertNull(ts.getDataSourceName("T1"));
			assertNull(ts.getTxnName("T1"));
		}
	}

	@Test
	public void aTenantWritesThroughItsOwnPoolIntoItsOwnSchema() throws Exception {
		DataSourceService dss = ctx.getBean(DataSourceService.class);
		ComboPooledDataSource ds = (ComboPooledDataSource) dss.getDs("ds_t2");
		assertEquals(TestDb.URL, ds.getJdbcUrl());
		assertEquals(TestDb.USER, ds.getUser());
		// The txn_t2 transaction manager wraps the very same pool as ds_t2.
		assertSame(ds, ((DataSourceTransactionManager) dss.getTxn("txn_t2")).getDataSource());

		// Tenant IDs are passed in upper case, as the registry keys them.
		db.beginTxn("T2");
		Connection conn = db.openConn("T2");
		// With no argument, getConn returns the tenant connection opened in this thread's txn.
		assertSame(conn, db.getConn());
		JdbcTemplate tpl = new JdbcTemplate(conn);
		// The pool's URL is the main one (see above), yet database() reports T2_SCHEMA, so the
		// connection was switched to the tenant's schema.
		assertEquals(T2_SCHEMA, tpl.query("select database() S").get(0).get("S"));
		tpl.execute("insert into f4_node_balance (NODE_ID, COLLECTOR_ID, RES_ID) values (?, ?, ?)", "n", "mt", "r");
		db.endTxn(true);

		// The unqualified insert landed in T2_SCHEMA: 1 row there and 0 in the main schema.
		assertEquals(1L, count(T2_SCHEMA));
		assertEquals(0L, count(TestDb.SCHEMA));
	}

	private static Object count(String schema) throws Exception {
		try (Connection conn = TestDb.connect()) {
			// count(*) comes back as a Long, hence the 1L and 0L compared above.
			return new JdbcTemplate(conn).query("select count(*) N from `" + schema + "`.f4_node_balance where COLLECTOR_ID = ?",
					"mt").get(0).get("N");
		}
	}

	@Test
	public void anEmptyTenantIdIsRefused() {
		// The no-argument beginTxn, a blank " " and an empty "" all hit the same refusal, so
		// whitespace counts as empty.
		for (ThrowingRunnable call : new ThrowingRunnable[] { () -> db.beginTxn(), () -> db.beginTxn(" "), () -> db.openConn("") }) {
			assertEquals("Tenant ID can not be empty in multiTenant mode!", assertThrows(Exception.class, call).getMessage());
		}
	}
}
