/*
 * Exercises JdbcTemplate and DBUtil against the live test database and against proxy connections
 * that stand in for other products. The class setup inserts the rows once. Each test opens a
 * DBService txn and connection in open() and rolls it back in close(), so writes such as the
 * HEARTBEAT update do not persist. The tests check row maps (upper-cased keys, numeric types
 * chosen by precision and scale), the order of paging parameters, row locks from selectForUpdate,
 * and page SQL per product. For Oracle and DB2, a dynamic Proxy connection reports the product
 * name and records the prepared SQL and the bound values.
 */
package com.galnovex.f4.common.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.balancer.utils.NodeUtil;

/** JdbcTemplate and DBUtil over a connection of DBServiceImpl, on rows jt-1..jt-3 of F4_NODE_INFO. */
public class JdbcTemplateTest {

	/**
	 * Built once per class and shared by every test; closed in stop().
	 */
	private static ClassPathXmlApplicationContext ctx;
	private static DBService db;
	private JdbcTemplate tpl;

	@BeforeClass
	public static void start() throws Exception {
		// The false flag builds the context with multi-tenancy off, as
		// registryIsEmptyWhenMultiTenancyIsOff in MultiTenantTest shows.
		ctx = TestDb.context(false);
		db = ctx.getBean(DBService.class);
		// Deleting first clears rows left by an interrupted earlier run, so the insert of the same
		// IDs cannot collide with them.
		TestDb.exec("delete from F4_NODE_INFO where ID like 'jt-%'",
				"insert into F4_NODE_INFO (ID, STATUS) values ('jt-1', 1), ('jt-2', 2), ('jt-3', 3)");
	}

	@AfterClass
	public static void stop() throws Exception {
		TestDb.exec("delete from F4_NODE_INFO where ID like 'jt-%'");
		ctx.close();
	}

	@Before
	public void open() throws Exception {
		// beginTxn must come before openConn; DBServiceImplTest shows openConn throws when no txn
		// exists.
		db.beginTxn();
		tpl = new JdbcTemplate(db.openConn());
	}

	@After
	public void close() throws Exception {
		// false rolls back whatever the test wrote, such as jt-3's HEARTBEAT; clean() then drops
		// the thread's txn state so the next open() can begin afresh.
		db.endTxn(false);
		db.clean();
	}

	@Test
	public void rowsComeWithUpperCasedKeysAndMappedTypes() throws Exception {
		// whole seconds: MySQL's driver drops the fraction it sends to MariaDB (seen as server 5.5.5)
		Date now = new Date(System.currentTimeMillis() / 1000 * 1000);
		assertEquals(1, tpl.execute("update F4_NODE_INFO set HEARTBEAT = ? where ID = ?", now, "jt-3"));
		// The casts pick the mapped Java type: decimal(5,0) gives Integer 3, decimal(12,0) gives
		// Long 3, decimal(5,2) gives Float, decimal(12,2) gives Double, and decimal(30,2) gives
		// BigDecimal 3.00. count(*) over () yields Long 1 for the single matched row. The
		// lower-case aliases n, i, l, f, d and b are read back as upper-case keys.
		Map<String, Object> row = tpl.query("select ID, STATUS, HEARTBEAT, count(*) over () as n,"
				+ " cast(STATUS as decimal(5,0)) as i, cast(STATUS as decimal(12,0)) as l, cast(STATUS as decimal(5,2)) as f,"
				+ " cast(STATUS as decimal(12,2)) as d, cast(STATUS as decimal(30,2)) as b from F4_NODE_INFO where ID = ?", "jt-3").get(0);
		assertEquals("jt-3", row.get("ID"));
		assertEquals(3, row.get("STATUS"));
		assertEquals(now, row.get("HEARTBEAT"));
		assertEquals(1L, row.get("N"));
		assertEquals(3, row.get("I"));
		assertEquals(3L, row.get("L"));
		assertEquals(3f, row.get("F"));
		assertEquals(3d, row.get("D"));
		assertEquals(new BigDecimal("3.00"), row.get("B"));

		// A binary column has no mapping; the message starts with the fixed prefix and then the
		// column label "bin".
		assertTrue(assertThrows(Exception.class, () -> tpl.query("select x'00' as bin")).getMessage()
				.startsWith("not support data type: bin==>"));
	}

	@Test
	public void pagesTakeOffsetThenLimitAfterTheQuerysOwnParameters() throws Exception {
		// order by ID fixes the row order as jt-1, jt-2, jt-3, so a page can be compared with a
		// slice of the full result.
		String sql = "select ID from F4_NODE_INFO where ID like ? order by ID";
		List<Map<String, Object>> all = tpl.query(sql, "jt-%");
		assertEquals(3, all.size());
		// An offset of 1 and a limit of 2 skip jt-1 and return jt-2 and jt-3, which equals
		// all.subList(1, 3).
		assertEquals(all.subList(1, 3), tpl.pageQuery(sql, 1, 2, "jt-%"));

		StringBuilder paged = new StringBuilder(sql);
		List<Object> params = new ArrayList<Object>(Arrays.asList("jt-%"));
		// genPageQuery rewrites the builder in place and appends the paging values to params after
		// "jt-%". The list is therefore an ArrayList, because the fixed-size Arrays.asList list
		// would not accept the additions.
		DBUtil.genPageQuery(db.getConn(), paged, 1, 2, params);
		assertEquals(all.subList(1, 3), tpl.query(paged.toString(), params.toArray()));
	}

	@Test
	public void selectForUpdateLocksTheRows() throws Exception {
		String sql = "select ID from F4_NODE_INFO where ID = ?";
		// A second connection outside DBService, so its row locks conflict with the lock held by
		// tpl's txn.
		try (Connection other = TestDb.connect()) {
			other.setAutoCommit(false);
			// The first lock succeeds, which proves the row is free beforehand; the rollback then
			// releases it.
			lockNowait(other);
			other.rollback();
			// tpl's lock lasts until close() rolls back the DBService txn.
			assertEquals(1, tpl.selectForUpdate(sql, "jt-1").size());
			// With nowait the second locker fails at once instead of waiting, so the lock shows up
			// without a timeout.
			assertThrows(SQLException.class, () -> lockNowait(other));
			other.rollback();
		}
	}

	private static void lockNowait(Connection conn) throws SQLException {
		try (PreparedStatement ps = conn.prepareStatement("select ID from F4_NODE_INFO where ID = ? for update nowait")) {
			ps.setString(1, "jt-1");
			ps.executeQuery().close();
		}
	}

	/** Oracle and DB2 statements: the same text from DBUtil, JdbcTemplate and NodeUtil, bounds bound upper then lower */
	@Test
	public void oracleAndDb2PagesAreTheSameFromEveryBuilder() throws Exception {
		String sql = "select ID from T where A = ?";
		// Product names are given as each driver reports them; the DB2 name carries a platform
		// suffix.
		for (String product : new String[] { "Oracle", "DB2/LINUXX8664" }) {
			// seen.get(0) is the SQL that JdbcTemplate prepared, followed by the values it set on
			// that statement.
			List<Object> seen = new ArrayList<Object>();
			// An offset of 20 and a limit of 10 give an upper bound of 30 (offset plus limit) and
			// a lower bound of 20.
			new JdbcTemplate(conn(product, seen)).pageQuery(sql, 20, 10, "a");
			StringBuilder paged = new StringBuilder(sql);
			List<Object> params = new ArrayList<Object>(Arrays.asList("a"));
			DBUtil.genPageQuery(conn(product, seen), paged, 20, 10, params);
			String node = product.equals("Oracle") ? NodeUtil.getOraclePageQuerySql(sql) : NodeUtil.getDB2PageQuerySql(sql);

			// The query's own "a" is bound first, then the upper bound 30, then the lower bound
			// 20; genPageQuery must leave params in the same order.
			assertEquals(Arrays.asList("a", 30, 20), seen.subList(1, 4));
			assertEquals(seen.subList(1, 4), params);
			// squeeze removes all whitespace, so only differences in layout between the builders
			// are ignored.
			assertEquals(squeeze(node), squeeze((String) seen.get(0)));
			assertEquals(squeeze(node), squeeze(paged.toString()));
			// The upper-bound placeholder comes before the lower one in the text, matching the
			// bind order 30 then 20.
			assertTrue(node.indexOf("<= ?") < node.indexOf("> ?"));
		}
	}

	/** Each product, named as its driver names it, answers its own check only */
	@Test
	public void productChecksKnowEachDriversProductName() throws Exception {
		// db.getConn() is the live connection of the txn opened in open(), the MySQL-family case;
		// the other three connections are proxies.
		Connection[] conns = { conn("Oracle", null), conn("DB2/LINUXX8664", null), db.getConn(), conn("Microsoft SQL Server", null) };
		for (int i = 0; i < conns.length; i++) {
			// For connection i, only the check at position i must answer true.
			assertEquals(Arrays.asList(i == 0, i == 1, i == 2, i == 3), Arrays.asList(DBUtil.isOracle(conns[i]),
					DBUtil.isDB2(conns[i]), DBUtil.isMySql(conns[i]), DBUtil.isMsSql(conns[i])));
		}
	}

	private static String squeeze(String sql) {
		return sql.replaceAll("\\s+", "");
	}

	/** A connection that reports the product and records each statement it prepares and the values set on it */
	private static Connection conn(String product, List<Object> seen) {
		// Every call on the metadata proxy returns the product string, which is how
		// getDatabaseProductName is answered. Other Connection calls return null.
		return proxy(Connection.class, (p, m, a) -> {
			if (m.getName().equals("getMetaData")) {
				return proxy(DatabaseMetaData.class, (p2, m2, a2) -> product);
			} else if (m.getName().equals("prepareStatement")) {
				seen.add(a[0]);
				return proxy(PreparedStatement.class, (p2, m2, a2) -> {
					if (m2.getName().equals("setObject")) {
						seen.add(a2[1]);
					}
					// The ResultSet proxy answers false to every call, so next() ends at once and
					// the page is empty; other statement calls return null.
					return m2.getName().equals("executeQuery") ? proxy(ResultSet.class, (p3, m3, a3) -> false) : null;
				});
			}
			return null;
		});
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler h) {
		// Only the single interface given is implemented, and every call goes to h.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, h);
	}
}
