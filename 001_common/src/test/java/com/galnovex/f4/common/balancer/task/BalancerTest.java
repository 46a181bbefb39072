/*
 * Drives the node balancer against the real F4_NODE_INFO and f4_node_balance tables, writing node
 * rows directly to play other nodes whose heartbeats are fresh or stale. One Spring context over
 * balancer-test.xml is shared by all tests, so each test first clears both tables and resets the
 * balancer's master flag and result. Most tests call a task's run() directly instead of waiting
 * for its schedule; the first goes through init and polls until a balance result appears. Helpers
 * read back a node's status and master flag, its heartbeat, and each node's share, to check the
 * outcome.
 */
package com.galnovex.f4.common.balancer.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.impl.TenantCollector;
import com.galnovex.f4.common.balancer.impl.TestCollector;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.DBService;

/**
 * The balancer of balancer-test.xml: TaskMng through init, then each task's run() against F4_NODE_INFO
 * and f4_node_balance, with other nodes as rows whose heartbeats are fresh or stale.
 */
public class BalancerTest {

	private static ClassPathXmlApplicationContext ctx;
	private static BalancerImpl balancer;
	private static DBService dbService;
	/**
	 * This node's id, the row the tasks write for the local node and the key of its share.
	 */
	private static String self;

	@BeforeClass
	public static void start() throws Exception {
		// Rows left by an earlier run are removed before the balancer's context starts.
		clear();
		ctx = TestDb.context(false, "balancer-test.xml");
		balancer = ctx.getBean(BalancerImpl.class);
		dbService = ctx.getBean(DBService.class);
		self = NodeUtil.getNodeId();
	}

	@AfterClass
	public static void stop() throws Exception {
		ctx.close();
		clear();
	}

	@Before
	public void empty() throws Exception {
		clear();
		// The balancer bean is shared across tests, so master state and results of the previous
		// test are reset.
		balancer.setMaster(false);
		balancer.setResult(null);
	}

	@Test
	public void initStartsTheTasksThatRegisterElectAndBalanceThisNode() throws Exception {
		balancer.init();
		try {
			// heartbeat after 5 s, balance after 10 s
			long end = System.currentTimeMillis() + 40000;
			// Polls up to 40 s for the first balance result; destroy in finally stops the
			// scheduled tasks even when the wait or an assert fails.
			while (balancer.getResult("testCollector").isEmpty() && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
		} finally {
			balancer.destroy();
		}
		// Alone in the table, this node becomes master and active, and all 50 ids of TestCollector
		// land on it.
		assertTrue(balancer.isMaster());
		assertEquals(Arrays.asList(1, 1), node(self));
		Set<String> ids = ctx.getBean(TestCollector.class).getData();
		assertEquals(50, ids.size());
		for (String id : ids) {
			assertTrue(id, id.startsWith("testCollector--"));
		}
		assertEquals(ids, balancer.getResult("testCollector"));
	}

	@Test
	public void heartbeatRegistersRefreshesAndTakesOverFromAStaleMaster() throws Exception {
		// out of range, so ignored: a node counts alive for heartbeat 30 s * maxInterval 3
		balancer.setHeartbeat(10);
		balancer.setMaxInterval(20);
		// n-stale is a master whose heartbeat is 120 s old, past the 30 * 3 = 90 s window; n-alive
		// is a non-master 60 s old, inside it.
		node("n-stale", 1, 1, 120);
		node("n-alive", 1, 0, 60);
		HeartBeatTask task = new HeartBeatTask(balancer, dbService);
		task.run();

		// With the only master stale, this node takes over; the stale node is marked down and
		// demoted while the live one is left as it was.
		assertTrue(balancer.isMaster());
		assertEquals(Arrays.asList(1, 1), node(self));
		assertEquals(Arrays.asList(0, 0), node("n-stale"));
		assertEquals(Arrays.asList(1, 0), node("n-alive"));

		// a minute old, so still alive (the driver keeps whole seconds on MariaDB)
		Timestamp old = new Timestamp(System.currentTimeMillis() - 60000);
		// Backdating this node's own heartbeat checks that the next run rewrites the row instead
		// of only inserting it once.
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement("update F4_NODE_INFO set heartbeat = ? where id = ?")) {
			ps.setTimestamp(1, old);
			ps.setString(2, self);
			ps.executeUpdate();
		}
		task.run();
		// Newer than the backdated value by more than 30 s, which only a rewrite near now can
		// give.
		assertTrue(heartbeat(self).getTime() > old.getTime() + 30000);
		assertTrue(balancer.isMaster());
		// No second row for this node: still self, n-stale and n-alive.
		assertEquals(3, nodeIds().size());
	}

	@Test
	public void anotherAliveMasterKeepsThisNodeFromMaster() throws Exception {
		// A master with a fresh heartbeat makes this node drop its own master flag.
		node("n-master", 1, 1, 0);
		balancer.setMaster(true);
		new HeartBeatTask(balancer, dbService).run();

		assertFalse(balancer.isMaster());
		assertEquals(Arrays.asList(1, 0), node(self));
		assertEquals(Arrays.asList(1, 1), node("n-master"));
	}

	@Test
	public void masterSplitsIdsOverAliveNodesAndAJoiningNodeTakesTheSurplus() throws Exception {
		// Registers this node, which becomes master as the table is empty, before balancing.
		new HeartBeatTask(balancer, dbService).run();
		node("n-b", 1, 0, 0);
		// n-dead has status 0 and a 600 s old heartbeat, so it gets no share; its old share and
		// the share of a vanished id must both go.
		node("n-dead", 0, 0, 600);
		share("n-dead", "testCollector", "testCollector--1");
		share(self, "testCollector", "testCollector--gone");
		BalanceTask task = new BalanceTask(balancer, dbService);
		task.run();

		Set<String> ids = ctx.getBean(TestCollector.class).getData();
		Map<String, Set<String>> two = shares("testCollector");
		assertEquals(new HashSet<String>(Arrays.asList(self, "n-b")), two.keySet());
		assertEquals(ids, union(two));
		for (Set<String> s : two.values()) {
			// No share exceeds the ceiling of half: with 50 ids, (50 + 1) / 2 = 25.
			assertTrue(s.size() <= (ids.size() + 1) / 2);
		}
		assertEquals(two.get(self), balancer.getResult("testCollector"));
		// An unknown collector yields an empty set, not null.
		assertTrue(balancer.getResult("unknown").isEmpty());
		// TenantCollector throws outside tenant mode: it is left out, the others are balanced
		assertTrue(shares("tenantCollector").isEmpty());
		assertTrue(balancer.getResult("tenantCollector").isEmpty());

		// A third node joins; each old node must keep a subset of what it had, so ids only move
		// out of surpluses.
		node("n-c", 1, 0, 0);
		task.run();
		Map<String, Set<String>> three = shares("testCollector");
		assertEquals(3, three.size());
		assertEquals(ids, union(three));
		for (String n : three.keySet()) {
			// Ceiling of a third: with 50 ids, (50 + 2) / 3 = 17.
			assertTrue(three.get(n).size() <= (ids.size() + 2) / 3);
		}
		assertTrue(two.get(self).containsAll(three.get(self)));
		assertTrue(two.get("n-b").containsAll(three.get("n-b")));
		// This node's result follows its new, smaller share.
		assertEquals(three.get(self), balancer.getResult("testCollector"));
	}

	@Test
	public void aNodeThatIsNotMasterOnlyLoadsItsShare() throws Exception {
		// Not being master, the node only loads its own rows, including an id that no longer
		// exists, and rewrites no share.
		balancer.setMaster(false);
		share(self, "testCollector", "testCollector--1");
		share(self, "testCollector", "testCollector--gone");
		share("n-b", "testCollector", "testCollector--2");
		new BalanceTask(balancer, dbService).run();

		assertEquals(new HashSet<String>(Arrays.asList("testCollector--1", "testCollector--gone")),
				balancer.getResult("testCollector"));
		assertEquals(2, shares("testCollector").size());
		assertEquals(3, union(shares("testCollector")).size());
	}

	@Test
	public void cleanupOnTheMasterDeletesOnlyNodesDeadAndNotMasterForADay() throws Exception {
		// Only n-dead qualifies: n-dead-master is master, n-alive has status 1, and n-dead-recent
		// is 600 s short of a day.
		int day = 24 * 60 * 60;
		node("n-dead", 0, 0, 2 * day);
		node("n-dead-master", 0, 1, 2 * day);
		node("n-alive", 1, 0, 2 * day);
		node("n-dead-recent", 0, 0, day - 600);
		CleanDataTask task = new CleanDataTask(balancer, dbService);

		// A node that is not master must delete nothing.
		balancer.setMaster(false);
		task.run();
		assertEquals(4, nodeIds().size());

		balancer.setMaster(true);
		task.run();
		assertEquals(new HashSet<String>(Arrays.asList("n-dead-master", "n-alive", "n-dead-recent")), nodeIds());
	}

	@Test
	@SuppressWarnings("rawtypes")
	public void healthCheckReschedulesATaskRunningLongerThanTheHeartbeatButNotItself() throws Exception {
		// One thread and hourly periods, so no task fires during the test and only execute() acts.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		Map<BaseTask, ScheduledFuture> holder = new HashMap<BaseTask, ScheduledFuture>();
		try {
			BaseTask overrun = new CleanDataTask(balancer, dbService);
			BaseTask idle = new BalanceTask(balancer, dbService);
			HealthCheckTask check = new HealthCheckTask(balancer.getHeartbeat(), executor, holder);
			for (BaseTask t : Arrays.asList(overrun, idle, check)) {
				holder.put(t, executor.scheduleAtFixedRate(t, 1, 1, TimeUnit.HOURS));
			}
			// Begun heartbeat + 5 seconds ago, so both tasks marked running count as running
			// longer than the heartbeat.
			long started = System.currentTimeMillis() - (balancer.getHeartbeat() + 5) * 1000L;
			overrun.isRun = true;
			overrun.beginTime = started;
			// the check itself seen as running as long, which run() would reset to now
			check.isRun = true;
			check.beginTime = started;
			// The futures as they were before the check, to tell replaced ones from kept ones.
			Map<BaseTask, ScheduledFuture> before = new HashMap<BaseTask, ScheduledFuture>(holder);
			check.execute();

			// The overrun task's future is cancelled and replaced in the holder by a live one;
			// idle and the check itself keep theirs.
			assertTrue(before.get(overrun).isCancelled());
			assertNotSame(before.get(overrun), holder.get(overrun));
			assertFalse(holder.get(overrun).isCancelled());
			assertSame(before.get(idle), holder.get(idle));
			assertSame(before.get(check), holder.get(check));
			assertFalse(holder.get(check).isCancelled());
		} finally {
			executor.shutdownNow();
		}
	}

	@Test
	public void tenantCollectorGivesTheValidTenants() throws Exception {
		// Only the two rows inserted below exist while the tenant context starts.
		TestDb.exec("delete from f4_tenant_info");
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement(
						"insert into f4_tenant_info (tenant_id, tenant_name, tenant_status) values (?, ?, ?)")) {
			// One tenant with status 1 and one with status 0.
			for (Object[] t : new Object[][] { { "t_on", "on", 1 }, { "t_off", "off", 0 } }) {
				ps.setObject(1, t[0]);
				ps.setObject(2, t[1]);
				ps.setObject(3, t[2]);
				ps.executeUpdate();
			}
		}
		// A separate multi-tenant context; its TenantCollector is expected to give only the
		// status-1 tenant, upper-cased from t_on to T_ON.
		try (ClassPathXmlApplicationContext tenants = TestDb.context(true, "balancer-test.xml")) {
			assertEquals(new HashSet<String>(Arrays.asList("T_ON")), tenants.getBean(TenantCollector.class).getData());
		} finally {
			TestDb.exec("delete from f4_tenant_info");
		}
	}

	private static void clear() throws Exception {
		// The two tables the balancer writes, emptied before and after every test.
		TestDb.exec("delete from F4_NODE_INFO", "delete from f4_node_balance");
	}

	/** a node row whose heartbeat is secondsAgo old */
	private static void node(String id, int status, int master, long secondsAgo) throws Exception {
		// secondsAgo sets heartbeat, created_at and updated_at alike, so 600 gives a row whose
		// every time is ten minutes back.
		Timestamp hb = new Timestamp(System.currentTimeMillis() - secondsAgo * 1000);
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement("insert into F4_NODE_INFO"
						+ " (id, name, status, heartbeat, is_master, created_at, updated_at) values (?, ?, ?, ?, ?, ?, ?)")) {
			ps.setString(1, id);
			ps.setString(2, id);
			ps.setInt(3, status);
			ps.setTimestamp(4, hb);
			ps.setInt(5, master);
			ps.setTimestamp(6, hb);
			ps.setTimestamp(7, hb);
			ps.executeUpdate();
		}
	}

	/** [status, is_master] of a node row */
	private static List<Integer> node(String id) throws Exception {
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement("select status, is_master from F4_NODE_INFO where id = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				// Fails with the node id as message when the row is missing.
				assertTrue(id, rs.next());
				return Arrays.asList(rs.getInt(1), rs.getInt(2));
			}
		}
	}

	private static Timestamp heartbeat(String id) throws Exception {
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement("select heartbeat from F4_NODE_INFO where id = ?")) {
			ps.setString(1, id);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getTimestamp(1);
			}
		}
	}

	private static Set<String> nodeIds() throws Exception {
		Set<String> ids = new HashSet<String>();
		try (Connection conn = TestDb.connect();
				ResultSet rs = conn.createStatement().executeQuery("select id from F4_NODE_INFO")) {
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
		}
		return ids;
	}

	private static void share(String nodeId, String collectorId, String resId) throws Exception {
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement(
						"insert into f4_node_balance (node_id, collector_id, res_id) values (?, ?, ?)")) {
			ps.setString(1, nodeId);
			ps.setString(2, collectorId);
			ps.setString(3, resId);
			ps.executeUpdate();
		}
	}

	/** node id to the res ids it holds for the collector */
	private static Map<String, Set<String>> shares(String collectorId) throws Exception {
		Map<String, Set<String>> ret = new HashMap<String, Set<String>>();
		try (Connection conn = TestDb.connect();
				PreparedStatement ps = conn.prepareStatement(
						"select node_id, res_id from f4_node_balance where collector_id = ?")) {
			ps.setString(1, collectorId);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					// Groups rows by node id, creating a node's set on its first row.
					if (!ret.containsKey(rs.getString(1))) {
						ret.put(rs.getString(1), new HashSet<String>());
					}
					ret.get(rs.getString(1)).add(rs.getString(2));
				}
			}
		}
		return ret;
	}

	private static Set<String> union(Map<String, Set<String>> shares) {
		Set<String> all = new HashSet<String>();
		for (Set<String> s : shares.values()) {
			all.addAll(s);
		}
		return all;
	}
}
