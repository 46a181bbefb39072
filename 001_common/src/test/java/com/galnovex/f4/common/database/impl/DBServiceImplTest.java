/*
 * Tests the DBService txn lifecycle in a single-tenant context: beginTxn, openConn, endTxn with a
 * commit flag, and clean. The write helper begins a txn, opens the default connection, checks that
 * getConn hands back that same connection, and inserts one F4_NODE_BALANCE row tagged 'dbs'.
 * Results are read over an independent TestDb connection, so only committed rows are seen. Rows
 * tagged 'dbs' are removed around the class, and clean() runs after each test so no txn state
 * carries over.
 */
package com.galnovex.f4.common.database.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.mysql.cj.jdbc.JdbcConnection;
import com.mysql.cj.jdbc.MysqlXADataSource;

/** Single tenant: the default txn, data source and schema. */
public class DBServiceImplTest {

	private static ClassPathXmlApplicationContext ctx;
	private static DBService db;

	@BeforeClass
	public static void start() throws Exception {
		// Runs before the context starts, so leftovers from an earlier run cannot inflate the row
		// counts.
		TestDb.exec("delete from F4_NODE_BALANCE where COLLECTOR_ID = 'dbs'");
		ctx = TestDb.context(false);
		db = ctx.getBean(DBService.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
		TestDb.exec("delete from F4_NODE_BALANCE where COLLECTOR_ID = 'dbs'");
	}

	@After
	public void clean() {
		db.clean();
	}

	@Test
	public void commitKeepsTheWriteAndRollbackDropsIt() throws Exception {
		Connection committed = write("kept");
		db.endTxn(true);
		// endTxn closes the connection whose work it committed.
		assertTrue(committed.isClosed());
		// Here clean() separates the two txns; aTxnEndedBeforeCleanGivesWayToANewTxnAndConn covers
		// beginning again without it.
		db.clean();
		write("dropped");
		db.endTxn(false);

		// A connection outside DBService sees only committed data, so "dropped" must be absent.
		try (Connection conn = TestDb.connect()) {
			List<Map<String, Object>> rows = new JdbcTemplate(conn)
					.query("select RES_ID from F4_NODE_BALANCE where COLLECTOR_ID = ?", "dbs");
			assertEquals(1, rows.size());
			assertEquals("kept", rows.get(0).get("RES_ID"));
		}
	}

	private Connection write(String resId) throws Exception {
		db.beginTxn();
		Connection conn = db.openConn();
		assertSame(conn, db.getConn());
		// With no argument, getConn returns the connection of the default data source.
		assertSame(conn, db.getConn(db.getDefDs()));
		assertEquals(1, new JdbcTemplate(conn).execute(
				"insert into F4_NODE_BALANCE (NODE_ID, COLLECTOR_ID, RES_ID) values (?, ?, ?)", "n", "dbs", resId));
		return conn;
	}

	/** Begin, end, then begin again before clean(): a new txn and a new conn, and the second write is committed too. */
	@Test
	public void aTxnEndedBeforeCleanGivesWayToANewTxnAndConn() throws Exception {
		write("one");
		db.endTxn(true);
		write("two");
		db.endTxn(true);
		// Both writes were committed, so the delete removes 2 rows and also serves as cleanup.
		assertEquals(2, deleteRows());
	}

	/** An XA conn closed during the txn closes its XA connection; endTxn skips it and commits the rest. */
	@Test
	public void aConnClosedDuringTheTxnIsReleasedAndSkippedByEndTxn() throws Exception {
		MysqlXADataSource xa = new MysqlXADataSource();
		xa.setUrl(TestDb.URL);
		xa.setUser(TestDb.USER);
		xa.setPassword(TestDb.PASSWORD);
		// Registered under the name that the openConnById and closeConnById calls below use.
		ctx.getBeanFactory().registerSingleton("xa", xa);
		write("xa");
		// unwrap reaches the driver's physical connection beneath the XA wrapper, so its closed
		// state can be checked after closeConnById.
		JdbcConnection physical = db.openConnById("xa").unwrap(JdbcConnection.class);
		db.closeConnById("xa");
		assertTrue(physical.isClosed());
		// The closed "xa" conn does not stop the commit of the default conn's insert, so exactly 1
		// row is found.
		db.endTxn(true);
		assertEquals(1, deleteRows());
	}

	private static int deleteRows() throws Exception {
		try (Connection conn = TestDb.connect()) {
			return new JdbcTemplate(conn).execute("delete from F4_NODE_BALANCE where COLLECTOR_ID = ?", "dbs");
		}
	}

	@Test
	public void aConnNeedsATxnAndAThreadHoldsOneTxnName() throws Exception {
		// The message names the default data source that the conn was requested for.
		assertEquals("pls create a txn before open conn ---> " + db.getDefDs(),
				assertThrows(Exception.class, () -> db.openConn()).getMessage());

		db.beginTxn();
		// While the default txn is open on this thread, a txn with another name is refused; the
		// message lists the new name first, then the old one.
		assertTrue(assertThrows(Exception.class, () -> db.beginTxnById("other", -1)).getMessage()
				.startsWith("txn already exists:new->other; old->" + db.getDefTxn() + "="));
		// Rolling back leaves nothing open for clean() after the test.
		db.endTxn(false);
	}
}
