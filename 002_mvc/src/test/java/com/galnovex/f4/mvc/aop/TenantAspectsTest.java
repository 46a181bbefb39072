/*
 * Checks the tenant-aware aspects on MySQL schemas, where database() names the schema in use.
 * start creates a schema for the tenant and one for each of its three read tenants, and stores
 * rows in f4_tenant_info that tie each of them to bean "ds", "txn" and its schema. It then builds
 * the Spring context. Each test resolves the tenant in one of two ways: through onRequest, which
 * puts it in the session of a mock request, or through DBServiceImpl.putTenant. It then reads
 * database() inside an advised call to see which schema was chosen.
 */
package com.galnovex.f4.mvc.aop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.context.ActCtxInterceptor;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.mvc.annotation.TxnConn;
import com.galnovex.f4.mvc.annotation.WithTransactional;

import java.sql.Connection;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import javax.sql.DataSource;

import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.DB;
import org.javalite.activejdbc.InternalException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * The aspects in multi-tenant mode, as mvc-tenant-aspects.xml wires them: tenant MVC_T1 and its
 * read tenants MVC_T1@R1 to @R3, each on the bean "ds" with a schema of its own.
 */
public class TenantAspectsTest {

	private static final String TENANT = "MVC_T1";
	/**
	 * Schema names derive from TestDb.SCHEMA, so the read schemas are <SCHEMA>_t1r1 to
	 * <SCHEMA>_t1r3.
	 */
	private static final String T1 = TestDb.SCHEMA + "_t1";
	private static final List<String> READS = Arrays.asList(T1 + "r1", T1 + "r2", T1 + "r3");
	private static final String INSERT = "insert into f4_tenant_info values (?, ?, ?, ?, ?, ?)";

	private static ClassPathXmlApplicationContext ctx;
	/**
	 * A template on its own DriverManagerDataSource, outside the context, so setup runs before ctx
	 * exists and cleanup runs after ctx closes.
	 */
	private static JdbcTemplate db = new JdbcTemplate(new DriverManagerDataSource(TestDb.URL, TestDb.USER, TestDb.PASSWORD));

	@BeforeClass
	public static void start() throws Exception {
		// Runs cleanup first (ctx is still null then) to remove rows and schemas left by an
		// earlier aborted run.
		stop();
		TestDb.createSchema(T1);
		db.update(INSERT, TENANT, TENANT, "ds", "txn", T1, 1);
		for (int i = 0; i < READS.size(); i++) {
			TestDb.createSchema(READS.get(i));
			// Read tenants are named MVC_T1@R1 to MVC_T1@R3; i + 1 makes the numbering start at 1.
			db.update(INSERT, TENANT + "@R" + (i + 1), TENANT, "ds", "txn", READS.get(i), 1);
		}
		// Must be set before the context is built; onRequest stores the tenant under this same
		// session key.
		System.setProperty("f4.mvc.tenant.key", "mvcTenant");
		ctx = TestDb.context(true, "mvc-tenant-aspects.xml");
	}

	@AfterClass
	public static void stop() throws Exception {
		if (ctx != null) {
			ctx.close();
		}
		db.update("delete from f4_tenant_info where tenant_name = ?", TENANT);
		TestDb.exec("drop database if exists `" + T1 + "`");
		for (String schema : READS) {
			TestDb.exec("drop database if exists `" + schema + "`");
		}
	}

	@Test
	public void txnAroundTakesTheTenantFromSessionOrDbService() throws Exception {
		SchemaCtl ctl = ctx.getBean("txnCtl", SchemaCtl.class);
		// First the tenant comes from the request session; then, with no request bound, from the
		// tenant put into DBServiceImpl.
		assertEquals(T1, onRequest("POST", TENANT, ctl::schema));
		ctx.getBean(DBServiceImpl.class).putTenant(TENANT);
		assertEquals(T1, ctl.schema());
	}

	@Test
	public void rwsSendsGetToTheReadTenants() throws Exception {
		SchemaCtl ctl = ctx.getBean("rwsCtl", SchemaCtl.class);
		// one of three at random: 60 calls miss one of them with a chance of about 1e-10
		Set<Object> seen = new HashSet<Object>();
		for (int i = 0; i < 60; i++) {
			seen.add(onRequest("GET", TENANT, ctl::schema));
		}
		// Every read schema must turn up among the GETs, and nothing else, while PUT must go to
		// the tenant's own schema.
		assertEquals(new HashSet<Object>(READS), seen);
		assertEquals(T1, onRequest("PUT", TENANT, ctl::schema));
	}

	@Test
	public void springTransactionalSwitchesToTheTenantSchema() throws Exception {
		SpringCtl ctl = ctx.getBean(SpringCtl.class);
		// With @WithTransactional, a plain Spring JdbcTemplate on "ds" runs in the tenant schema.
		assertEquals(T1, onRequest("GET", TENANT, ctl::switched));
		// a tenant without a row: only a call that leaves the connection alone gets through
		assertNotNull(onRequest("GET", "MVC_NONE", ctl::plain));
	}

	@Test
	public void aj4AttachesTheSpringConnection() throws Exception {
		AjCtl ctl = ctx.getBean(AjCtl.class);
		ctx.getBean(DBServiceImpl.class).putTenant(TENANT);
		// Inside the call, the ActiveJDBC connection is the same object Spring bound to "ds", and
		// it runs in the tenant schema; nothing stays attached after the call.
		assertEquals(Arrays.asList(true, T1), ctl.attached());
		assertFalse(Base.hasConnection());
		// Without @Transactional on the method, the class-level @WithTransactional attaches
		// nothing.
		assertFalse(ctl.plain());
		// Clears the tenant so later tests don't inherit it.
		ctx.getBean(DBServiceImpl.class).putTenant(null);
	}

	@Test
	public void callsLeaveAttachedWhatTheyDidNotAttach() throws Exception {
		Connection own = ctx.getBean("ds", DataSource.class).getConnection();
		// Attaches a connection before the call, so the aspect finds the default name already
		// taken.
		Base.attach(own);
		try {
			ctx.getBean(DBServiceImpl.class).putTenant(TENANT);
			// The aspect leaves the attached connection in place instead of putting Spring's in
			// its spot, so the identity check gives false.
			assertEquals(false, ctx.getBean(AjCtl.class).attached().get(0));
			assertSame(own, Base.connection());
			// 4Rws refuses to attach over it, and keeps it too
			try {
				ctx.getBean("rwsCtl", SchemaCtl.class).schema();
				fail();
			} catch (InternalException e) {
				assertSame(own, Base.connection());
			}
		} finally {
			// Closes and detaches every connection, including own, even when an assertion failed.
			DB.closeAllConnections();
			ctx.getBean(DBServiceImpl.class).putTenant(null);
		}
	}

	/** Runs call in a request of that method whose session holds the tenant, with its ActCtx. */
	private static <T> T onRequest(String method, String tenant, Callable<T> call) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest(method, "/mvc");
		MockHttpServletResponse resp = new MockHttpServletResponse();
		req.getSession().setAttribute("mvcTenant", tenant);
		ActCtxInterceptor interceptor = new ActCtxInterceptor();
		// Binds the request to the thread before preHandle, so the interceptor and the aspects can
		// read the session.
		RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(req, resp));
		interceptor.preHandle(req, resp, null);
		try {
			return call.call();
		} finally {
			// Runs even when call throws, so no request or context stays on the thread for the
			// next call.
			interceptor.afterCompletion(req, resp, null, null);
			RequestContextHolder.resetRequestAttributes();
		}
	}

	/**
	 * Looked up as two beans, "txnCtl" and "rwsCtl"; the schema each returns shows which tenant
	 * its aspect chose.
	 */
	public static class SchemaCtl {
		@TxnConn
		public Object schema() {
			return Base.firstCell("select database()");
		}
	}

	@Transactional
	public static class SpringCtl {
		@Autowired
		DataSource ds;

		@WithTransactional
		public String switched() {
			return new JdbcTemplate(ds).queryForObject("select database()", String.class);
		}

		public String plain() {
			return new JdbcTemplate(ds).queryForObject("select 'plain'", String.class);
		}
	}

	@WithTransactional
	public static class AjCtl {
		@Autowired
		DataSource ds;

		@Transactional
		public List<Object> attached() {
			// Compares by identity the ActiveJDBC connection with the one Spring holds for ds in
			// the current transaction.
			return Arrays.asList(Base.connection() == DataSourceUtils.getConnection(ds), Base.firstCell("select database()"));
		}

		public boolean plain() {
			return Base.hasConnection();
		}
	}
}
