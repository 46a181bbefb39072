/*
 * Checks TransactionManagerAround and its variants in single-tenant mode over the nested
 * controllers. start creates the test table and builds the context. Each test calls a controller
 * bean and afterwards checks three things: the committed rows through count, the connections still
 * attached under the default name and "mvc_other", and dbService.getConn(). The controllers return
 * attached() or store values in static fields (TxnCtl.conn, DrdsCtl.ran), so the state inside the
 * advised call can be checked after it.
 */
package com.galnovex.f4.mvc.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.mvc.annotation.Conn;
import com.galnovex.f4.mvc.annotation.GTS;
import com.galnovex.f4.mvc.annotation.NoTxn;
import com.galnovex.f4.mvc.annotation.Txn;
import com.galnovex.f4.mvc.annotation.TxnConn;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.DB;
import org.javalite.activejdbc.DBException;
import org.javalite.activejdbc.InternalException;
import org.javalite.activejdbc.Registry;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.ConnectionHolder;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * TransactionManagerAround and its Simple, 4StartLoad and 4Drds variants in single-tenant mode, as
 * mvc-txn-aspects.xml wires them over the controllers below.
 */
public class TransactionManagerAroundTest {

	private static final String INSERT = "insert into " + TxnItem.TABLE + " (name) values (?)";

	private static ClassPathXmlApplicationContext ctx;
	private static DBServiceImpl dbService;

	@BeforeClass
	public static void start() throws Exception {
		// "if not exists" lets a rerun survive a table left by an aborted run; stop drops it.
		TestDb.exec("create table if not exists " + TxnItem.TABLE + " (id int auto_increment primary key, name varchar(64))");
		ctx = TestDb.context(false, "mvc-txn-aspects.xml");
		dbService = ctx.getBean(DBServiceImpl.class);
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ctx != null) {
			ctx.close();
		}
		TestDb.exec("drop table if exists " + TxnItem.TABLE);
	}

	@Test
	public void txnConnCommitsOrRollsBackAndReleases() throws Exception {
		TxnCtl ctl = ctx.getBean(TxnCtl.class);
		ctl.insert("txn-ok", false);
		assertEquals(1, count("txn-ok"));
		// The connection captured inside the call is closed once the call commits.
		assertTrue(TxnCtl.conn.isClosed());
		try {
			// The controller's exception reaches the caller unchanged, the insert is rolled back,
			// and the connection is still closed.
			ctl.insert("txn-bad", true);
			fail();
		} catch (IllegalStateException e) {
			assertEquals("txn-bad", e.getMessage());
		}
		assertEquals(0, count("txn-bad"));
		assertTrue(TxnCtl.conn.isClosed());
		assertFalse(Base.hasConnection());
		assertNull(dbService.getConn());
	}

	@Test
	public void annotationsChooseTxnAndConnections() throws Exception {
		// method @Txn and @Conn: that manager with its timeout, the data source under its name
		List<Object> named = ctx.getBean(TxnCtl.class).named();
		// "true/false": only mvc_other was attached, the name given in @Conn.
		assertEquals("true/false", named.get(0));
		// Time to live comes from timeout = 30 and truncates to whole seconds, e.g. 29 870 ms
		// gives 29, so it lies in 1..30.
		assertTrue((Long) named.get(1) > 0 && (Long) named.get(1) <= 30);
		assertFalse(new DB("mvc_other").hasConnection());
		// class @Conn when the method has none, method @TxnConn over it, @NoTxn for neither
		ClassCtl cls = ctx.getBean(ClassCtl.class);
		assertEquals("true/false", cls.plain());
		// Method @TxnConn overrides class @Conn: only the default name is attached, and @NoTxn
		// attaches neither.
		assertEquals("false/true", cls.txnConn());
		assertEquals("false/false", cls.none());
		assertFalse(Base.hasConnection());
	}

	@Test
	public void annotationCheckRefusesBadAnnotations() throws Exception {
		TxnCtl ctl = ctx.getBean(TxnCtl.class);
		// Each malformed annotation is refused, and the expected message gets the controller's
		// class name through %s in refused.
		refused("id of annotation Txn in class [%s] method [blankTxn] can not be empty!", ctl::blankTxn);
		refused("dsIds of annotation Conn in class [%s] method [noIds] can not be an empty array!", ctl::noIds);
		refused("dbNames of annotation Conn in class [%s] method [blankName] can not have null or empty member!",
				ctl::blankName);
		refused("dsIds and dbNames of annotation Conn in class [%s] method [unequal] must have same depth!",
				ctl::unequal);
		assertNull(dbService.getConn());
	}

	@Test
	public void simpleOpensWithoutAttaching() throws Exception {
		// The Simple variant hands out a connection through dbService.getConn() but attaches none,
		// so both names report false.
		assertEquals("false/false", ctx.getBean(SimpleCtl.class).insert("simple-ok"));
		assertEquals(1, count("simple-ok"));
		assertNull(dbService.getConn());
	}

	@Test
	public void startLoadRegistersModelsAtStartUp() {
		// nothing is attached under mvc_load, so these are the metadata read at start-up
		assertFalse(new DB("mvc_load").hasConnection());
		// The Load model's column list, read at start-up, holds the table's "name" column.
		assertTrue(Registry.instance().getMetaModel(TxnItem.Load.class).getAttributeNamesSkipId().contains("name"));
	}

	@Test
	public void gtsSqlRunsAroundTheTargetInTheTxn() throws Exception {
		DrdsCtl ctl = ctx.getBean(DrdsCtl.class);
		// preSql sets a session variable on the transaction's connection before the target runs,
		// so the target reads "pre".
		assertEquals("pre", ctl.tagged("gts-ok"));
		assertEquals(1, count("gts-ok"));
		try {
			ctl.badPost("gts-bad");
			fail();
		} catch (DBException e) {
			// postSql names a column that does not exist; its DBException comes after the target
			// has run and rolls the insert back.
			assertTrue(e.getMessage(), e.getMessage().contains("no_such_column"));
		}
		assertEquals("gts-bad", DrdsCtl.ran);
		assertEquals(0, count("gts-bad"));
		assertFalse(Base.hasConnection());
	}

	@Test
	public void callsLeaveAttachedWhatTheyDidNotAttach() throws Exception {
		Connection own = ctx.getBean("ds", DataSource.class).getConnection();
		DB other = new DB("mvc_other");
		Base.attach(own);
		// One connection attached under both names, to check that the advice leaves each of them
		// alone.
		other.attach(own);
		try {
			ctx.getBean(TxnCtl.class).insert("kept", false);
			// "true/true": the attached connections stay visible inside the call.
			assertEquals("true/true", ctx.getBean(ClassCtl.class).plain());
			assertSame(own, Base.connection());
			assertSame(own, other.connection());
			// 4Drds refuses to attach over it, and keeps it too
			try {
				ctx.getBean(DrdsCtl.class).tagged("drds-kept");
				fail();
			} catch (InternalException e) {
				assertSame(own, Base.connection());
			}
		} finally {
			DB.closeAllConnections();
		}
	}

	private static int count(String name) {
		// Reads through a fresh template on "ds", so it counts only committed rows.
		return new JdbcTemplate(ctx.getBean("ds", DataSource.class)).queryForObject(
				"select count(*) from " + TxnItem.TABLE + " where name = ?", Integer.class, name);
	}

	private static void refused(String message, Callable<?> call) {
		try {
			call.call();
			// fail throws an AssertionError, an Error rather than an Exception, so the catch below
			// does not swallow it.
			fail(message);
		} catch (Exception e) {
			assertEquals(String.format(message, TxnCtl.class.getName()), e.getMessage());
		}
	}

	/** which names have a connection: "mvc_other/default" */
	static String attached() {
		// Looks up DB("mvc_other") fresh on each call, so it reports what is attached at that
		// moment.
		return new DB("mvc_other").hasConnection() + "/" + Base.hasConnection();
	}

	public static class TxnCtl {
		static Connection conn;

		@Autowired
		DataSource ds;

		@TxnConn
		public void insert(String name, boolean fail) {
			conn = Base.connection();
			Base.exec(INSERT, name);
			if (fail) {
				throw new IllegalStateException(name);
			}
		}

		@Txn(id = "txn", timeout = 30)
		@Conn(ids = "ds", names = "mvc_other")
		public List<Object> named() {
			// The holder Spring's transaction manager bound for ds; its time to live reflects the
			// @Txn timeout.
			ConnectionHolder holder = (ConnectionHolder) TransactionSynchronizationManager.getResource(ds);
			return Arrays.asList(attached(), holder.getTimeToLiveInMillis() / 1000);
		}

		@Txn(id = " ")
		public Object blankTxn() throws Exception {
			return null;
		}

		@Conn(ids = {}, names = "mvc_other")
		public Object noIds() throws Exception {
			return null;
		}

		@Conn(ids = "ds", names = " ")
		public Object blankName() throws Exception {
			return null;
		}

		/**
		 * Two ids against one name trips the equal-length check.
		 */
		@Conn(ids = { "ds", "ds" }, names = "mvc_other")
		public Object unequal() throws Exception {
			return null;
		}
	}

	@Conn(ids = "ds", names = "mvc_other")
	public static class ClassCtl {
		public String plain() {
			return attached();
		}

		@TxnConn
		public String txnConn() {
			return attached();
		}

		@NoTxn
		public String none() {
			return attached();
		}
	}

	public static class SimpleCtl {
		@Autowired
		DBServiceImpl dbService;

		@TxnConn
		public String insert(String name) throws Exception {
			// Works through dbService.getConn() because this variant attaches nothing to Base.
			try (PreparedStatement ps = dbService.getConn().prepareStatement(INSERT)) {
				ps.setString(1, name);
				ps.executeUpdate();
			}
			return attached();
		}
	}

	public static class DrdsCtl {
		static String ran;

		@TxnConn
		@GTS(preSql = "select @mvc_gts := 'pre'", postSql = "select count(*) from " + TxnItem.TABLE)
		public Object tagged(String name) {
			Base.exec(INSERT, name);
			return Base.firstCell("select @mvc_gts");
		}

		@TxnConn
		@GTS(preSql = "", postSql = "select no_such_column from " + TxnItem.TABLE)
		public void badPost(String name) {
			Base.exec(INSERT, name);
			ran = name;
		}
	}
}
