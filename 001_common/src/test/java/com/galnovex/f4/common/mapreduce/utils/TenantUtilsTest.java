/*
 * Runs tenant map-reduce through TenantUtils over the T1 and T2 schemas prepared by
 * MultiTenantTest.start. start seeds each schema with its "mr" rows plus one "other" row that the
 * COLLECTOR_ID parameter must exclude. countByTenant runs a MapReduce whose mapper counts rows per
 * TENANT_ID and writes a "copy" row through db.getConn(). It then checks that the committed copies
 * in each schema equal those counts. expected computes the per-tenant count for a given page.
 */
package com.galnovex.f4.common.mapreduce.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.database.impl.MultiTenantTest;
import com.galnovex.f4.common.mapreduce.DataInput;
import com.galnovex.f4.common.mapreduce.MapReduce;
import com.galnovex.f4.common.mapreduce.Mapper;
import com.galnovex.f4.common.mapreduce.MapReduceTest;

/** Tenant map-reduce over the schemas of tenants T1 and T2 (see MultiTenantTest.start). */
public class TenantUtilsTest {

	/**
	 * order by RES_ID makes the rows of a page predictable.
	 */
	private static final String SQL = "select * from f4_node_balance where COLLECTOR_ID = ? order by RES_ID";
	private static final List<Object> PARAMS = Arrays.<Object> asList("mr");
	/**
	 * T1 gets 3 matching rows and T2 gets 2.
	 */
	private static final List<String> T1_RES = Arrays.asList("a", "b", "c"), T2_RES = Arrays.asList("d", "e");

	private static ClassPathXmlApplicationContext ctx;
	private static DBService db;
	private static TenantService ts;

	@BeforeClass
	public static void start() throws Exception {
		ctx = MultiTenantTest.start();
		db = ctx.getBean(DBService.class);
		ts = ctx.getBean(TenantService.class);
		insert(MultiTenantTest.T1_SCHEMA, T1_RES);
		insert(MultiTenantTest.T2_SCHEMA, T2_RES);
	}

	private static void insert(String schema, List<String> resIds) throws Exception {
		try (Connection conn = TestDb.connect()) {
			JdbcTemplate tpl = new JdbcTemplate(conn);
			// The "other" row must be filtered out by COLLECTOR_ID = ? with "mr"; otherwise each
			// count would be one higher.
			tpl.execute("insert into `" + schema + "`.f4_node_balance (NODE_ID, COLLECTOR_ID, RES_ID) values (?, ?, ?)", "n", "other", "z");
			for (String resId : resIds) {
				tpl.execute("insert into `" + schema + "`.f4_node_balance (NODE_ID, COLLECTOR_ID, RES_ID) values (?, ?, ?)", "n", "mr", resId);
			}
		}
	}

	@AfterClass
	public static void stop() throws Exception {
		MultiTenantTest.stop(ctx);
	}

	/**
	 * Rows per TENANT_ID. The mapper copies each row inside its input's txn; the copies found committed
	 * in each tenant's schema show every input ended its own txn.
	 */
	private static Map<Object, Long> countByTenant(DataInput[] inputs) throws Exception {
		String[] schemas = { MultiTenantTest.T1_SCHEMA, MultiTenantTest.T2_SCHEMA };
		for (String schema : schemas) {
			// Removes the copies from an earlier call, since countByTenant runs several times
			// against the same schemas.
			TestDb.exec("delete from `" + schema + "`.f4_node_balance where COLLECTOR_ID = 'copy'");
		}
		MapReduce<Object, Long> mr = new MapReduce<Object, Long>();
		mr.setMapper(new Mapper<Object, Long>() {
			@Override
			public void map(Map dt) throws Exception {
				// db.getConn() returns the connection of the txn that the current input opened for
				// its tenant, so the unqualified table resolves to that tenant's schema.
				new JdbcTemplate(db.getConn()).execute("insert into f4_node_balance (NODE_ID, COLLECTOR_ID, RES_ID) values (?, ?, ?)",
						"n", "copy", dt.get("RES_ID"));
				// Each row carries its TENANT_ID, such as "T1", added by TenantUtils; it becomes
				// the key.
				emit(dt.get("TENANT_ID"), 1L);
			}
		}).setReducer(new MapReduceTest.SumReducer()).setDataInput(inputs).execute(true);

		assertTrue(mr.getErrors().toString(), mr.isSuccess());
		Map<Object, Long> committed = new HashMap<Object, Long>();
		try (Connection conn = TestDb.connect()) {
			for (int i = 0; i < schemas.length; i++) {
				// Keys follow the order of schemas: index 0 gives "T1" for T1_SCHEMA, and index 1
				// gives "T2".
				committed.put("T" + (i + 1), (Long) new JdbcTemplate(conn).query("select count(*) N from `" + schemas[i]
						+ "`.f4_node_balance where COLLECTOR_ID = ?", "copy").get(0).get("N"));
			}
		}
		// Both maps hold Long values, since count(*) comes back as Long.
		assertEquals(mr.getResult(), committed);
		return mr.getResult();
	}

	private static Map<Object, Long> expected(int offset, int limit) {
		Map<Object, Long> ret = new HashMap<Object, Long>();
		// An offset of 1 and a limit of 1 give min(1, 3-1) = 1 for T1 and min(1, 2-1) = 1 for T2.
		// An offset of 0 and a limit of 9 give 3 and 2.
		ret.put("T1", (long) Math.min(limit, T1_RES.size() - offset));
		ret.put("T2", (long) Math.min(limit, T2_RES.size() - offset));
		return ret;
	}

	@Test
	public void theFilterAndTheIdListGiveEachTenantsRowsTaggedWithItsId() throws Exception {
		// The filter receives each tenant's property map. Status "1" drops t0, and the schema
		// prefix keeps only this test's tenants.
		TenantUtils.Filter ours = props -> "1".equals(props.get("TENANT_STATUS"))
				&& props.get("SCHEMA_NAME").startsWith(TestDb.SCHEMA + "_t");
		assertEquals(expected(0, 9), countByTenant(TenantUtils.getTenantDataInputs(db, ts, ours, SQL, PARAMS)));
		// The explicit ID list uses the upper-cased registry keys and must select the same rows as
		// the filter.
		assertEquals(expected(0, 9), countByTenant(TenantUtils.getTenantDataInputs(db, ts, Arrays.asList("T1", "T2"), SQL, PARAMS)));
	}

	@Test
	public void thePagedFormPagesEachTenantAfterTheQuerysOwnParameters() throws Exception {
		// An offset of 1 and a limit of 1 per tenant, with the query's own "mr" parameter placed
		// before the paging values.
		assertEquals(expected(1, 1), countByTenant(TenantUtils.getTenantDataInputs(db, ts, Arrays.asList("T1", "T2"), SQL, 1, 1, PARAMS)));
	}
}
