/*
 * Runs the scheduler with tenants over Redisson and checks where each tenant's work goes. Class
 * setup creates T1's schema, registers T1 in F4_TENANT_INFO and only then starts the context;
 * teardown stops it, removes the tenant rows and drops that schema. Each test creates plans with
 * plan(...) and hands them to the scheduler with sync(). It then reads the outcome from log rows,
 * Redis hashes or Quartz trigger states. After every test, dropPlans() removes the plans.
 */
package com.galnovex.f4.schedule;

import static com.galnovex.f4.schedule.SchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.task.QuartzService;
import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.task.locks.TaskLockByRedis;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

/** The scheduler in multi-tenant mode over Redisson; tenant T1 has its own schema. */
public class ScheduleTenantTest {

	/**
	 * T1's schema is the default schema name with "_t1" appended, and the tenant row points at it,
	 * so runs for T1 are expected to log in T1_LOG.
	 */
	private static final String T1_SCHEMA = TestDb.SCHEMA + "_t1";
	private static final String T1_LOG = T1_SCHEMA + ".F4_TASK_LOG";
	private static RedissonClient redisson;

	@BeforeClass
	public static void startQuiet() throws Exception {
		TestDb.createSchema(T1_SCHEMA, "sql/f4_schedule.sql");
		// Leftover log rows and tenant rows from earlier runs are cleared before T1's row is
		// inserted.
		TestDb.exec("delete from " + T1_LOG, "delete from F4_TENANT_INFO");
		update("insert into F4_TENANT_INFO (TENANT_ID, TENANT_NAME, DATASOURCE_NAME, TXN_NAME, SCHEMA_NAME, TENANT_STATUS) values (?, ?, ?, ?, ?, ?)",
				"T1", "tenant one", "ds", "txn", T1_SCHEMA, 1);
		start(true, "tenant", "f4-schedule-redisson.xml");
		quiet();
		// The Redisson client comes from the started context and is used to read lock and counter
		// hashes directly.
		redisson = ctx.getBean(RedissonClient.class);
	}

	@AfterClass
	public static void close() throws Exception {
		stop();
		// Dropping the T1 schema removes its log table along with it.
		TestDb.exec("delete from F4_TENANT_INFO", "drop database if exists `" + T1_SCHEMA + "`");
	}

	@After
	public void drop() throws Exception {
		dropPlans();
	}

	@Test
	public void aTenantsRunsLogToItsSchemaAndHandTheTenantToDbService() throws Exception {
		TriggerInfo t1 = plan(OkTask.class, null, "T1", null);
		// A second plan uses the group-level schema name as its tenant, to compare with T1.
		TriggerInfo group = plan(OkTask.class, null, SchConstant.SCH_GS_TASK_SCHEMA_NAME, null);
		sync();
		Map<String, Object> log = awaitLog(T1_LOG, t1);
		assertEquals("success", log.get("RESULT"));
		assertEquals("T1", log.get("TENANTS"));
		assertEquals("T1", SEEN.get(t1.getTaskPlanId() + "#tenant"));
		// The default schema has no log row for the T1 plan, so the run logged only to T1's
		// schema.
		assertTrue(rows("select * from F4_TASK_LOG where TASK_PLAN_ID = ?", t1.getTaskPlanId()).isEmpty());
		// the group-level plans log to the default schema and set no tenant
		assertEquals("success", awaitLog(group).get("RESULT"));
		// The tenant is compared as the text "null", not as a Java null.
		assertEquals("null", SEEN.get(group.getTaskPlanId() + "#tenant"));
	}

	@Test
	public void redissonLockIsPerTenantAndSingletonRunsTakeIt() throws Exception {
		// Lock fields are "id@tenant"; the asserts show the value "state@millis", with 1 meaning
		// held and 0 meaning free.
		RMap<String, String> locks = redisson.getMap("sch:tasklock");
		String id = "lock-" + UUID.randomUUID();
		assertTrue(new TaskLockByRedis(ctx, id, 60000, "T1").lock());
		assertTrue(locks.get(id + "@T1").startsWith("1@"));
		// A second lock on the same id and tenant fails while the first is still held.
		assertFalse(new TaskLockByRedis(ctx, id, 60000, "T1").lock());
		TaskLockByRedis t2 = new TaskLockByRedis(ctx, id, 60000, "T2");
		assertTrue(t2.lock());
		t2.unlock();
		assertTrue(locks.get(id + "@T2").startsWith("0@"));
		// Backdating T1's hold by 61000 ms, past the 60000 ms timeout, makes it stale, so the next
		// lock() takes it over.
		locks.put(id + "@T1", "1@" + (System.currentTimeMillis() - 61000));
		assertTrue(new TaskLockByRedis(ctx, id, 60000, "T1").lock());
		locks.fastRemove(id + "@T1", id + "@T2");
		// eight nodes lock one absent, then one free field at the same moment: one of them takes it
		ExecutorService nodes = Executors.newFixedThreadPool(8);
		// Ten rounds. Odd rounds (1, 3, 5, 7, 9) first write a free "0@1" field and even rounds
		// leave it absent, so both a missing field and a free one are raced for.
		for (int r = 0; r < 10; r++) {
			final String one = "lock-" + UUID.randomUUID();
			if (r % 2 == 1) {
				locks.put(one + "@T1", "0@1");
			}
			// The barrier releases all eight threads together just before lock(), so their calls
			// overlap.
			final CyclicBarrier atOnce = new CyclicBarrier(8);
			int taken = 0;
			for (Future<Boolean> f : nodes.invokeAll(Collections.nCopies(8, (Callable<Boolean>) () -> {
				TaskLockByRedis lock = new TaskLockByRedis(ctx, one, 60000, "T1");
				atOnce.await();
				return lock.lock();
			}))) {
				taken += f.get() ? 1 : 0;
			}
			// The field is removed before the assertion, so a failing round leaves nothing behind.
			locks.fastRemove(one + "@T1");
			assertEquals(1, taken);
		}
		nodes.shutdown();

		TriggerInfo ti = plan(TsTask.class, null, "T1", null);
		sync();
		assertEquals("success", awaitLog(T1_LOG, ti).get("RESULT"));
		assertTrue(RAN.contains(ti.getTaskPlanId()));
		// The lock field is keyed by the task id, not the plan id. Its "0@" prefix shows that the
		// run released it.
		assertTrue(locks.get(ti.getTaskInfo().getTaskId() + "@T1").startsWith("0@"));
		locks.fastRemove(ti.getTaskInfo().getTaskId() + "@T1");
	}

	@Test
	public void monitorAndListenerCountThroughRedisson() throws Exception {
		String node = NodeUtil.getNodeId();
		// Baselines are read first because the node's hashes may already hold counts. Later checks
		// compare differences.
		long running = sum("sch:concurrency@" + node);
		long success = sum("sch:result:success@" + node);
		// BlockTask waits on this gate, which keeps one run in progress while the monitor is run
		// by hand.
		gate = new CountDownLatch(1);
		TriggerInfo block = plan(BlockTask.class, null, "T1", null);
		sync();
		awaitRun(block);
		long counter = Task.getCounter();
		sch.getMvoMap().get("SchNodeMonitorTask").getTask().run();
		assertTrue(counter >= 1);
		// The monitor run is expected to add the current task counter to the node's concurrency
		// hash.
		assertEquals(running + counter, sum("sch:concurrency@" + node));
		gate.countDown();
		awaitLog(T1_LOG, block);
		// Once the gate opens, the run finishes and the success hash grows by exactly one.
		assertEquals(success + 1, sum("sch:result:success@" + node));
	}

	@Test
	public void quartzServicePausesResumesAndDeletesATenantsTriggers() throws Exception {
		QuartzService qs = sch.getQuartzService();
		Scheduler qz = qs.getQuartzScheduler();
		// NEVER triggers keep both plans from firing while their trigger states are checked.
		TriggerInfo a = plan(OkTask.class, NEVER, "T1", null);
		TriggerInfo b = plan(OkTask.class, NEVER, "T1", null);
		sync();
		qs.pauseTenant("T1");
		assertEquals(TriggerState.PAUSED, qz.getTriggerState(quartzTrigger(a).getKey()));
		assertEquals(TriggerState.PAUSED, qz.getTriggerState(quartzTrigger(b).getKey()));
		qs.resumeTenant("T1");
		assertEquals(TriggerState.NORMAL, qz.getTriggerState(quartzTrigger(b).getKey()));
		try {
			qs.pauseTenant("T9");
			fail("paused a tenant without triggers");
		} catch (ScheduleException expected) {
			assertTrue(expected.getMessage().contains("not found"));
		}
		// tenant T11, whose id holds T1, keeps its trigger
		TriggerInfo t11 = plan(OkTask.class, NEVER, "T11", null);
		qs.addTriggers(Collections.singletonMap(t11.getTaskPlanId(), t11));
		qs.delTenant("T1");
		assertNull(quartzTrigger(a));
		assertNull(quartzTrigger(b));
		// delTenant unschedules T1's triggers but keeps both rows, set to status 0.
		assertEquals(2, num("select count(*) from F4_TRIGGER_TASK where TENANTS = ? and STATUS = 0", "T1"));
		assertNotNull(quartzTrigger(t11));
		// T11's trigger is unscheduled here by hand.
		qz.unscheduleJob(quartzTrigger(t11).getKey());
	}

	@Test
	public void managementTenantFormsPauseResumeAndDeleteOnlyThatTenantsPlans() throws Exception {
		ISchMngService mng = sch.getMngService();
		TriggerInfo a = plan(OkTask.class, NEVER, "T1", null);
		TriggerInfo other = plan(OkTask.class, NEVER, "T2", null);
		assertTrue(mng.updateTriggerByTenantId("T1", ISchMngService.OprType.pause));
		// Status 0 means paused and 1 means active. T2's plan must keep 1 throughout.
		assertEquals(0, status(a));
		assertEquals(1, status(other));
		assertTrue(mng.updateTriggerByTenantId("T1", ISchMngService.OprType.resume));
		assertEquals(1, status(a));
		assertTrue(mng.updateTriggerByTenantId("T1", ISchMngService.OprType.del));
		assertTrue(rows("select * from F4_TRIGGER_TASK where TENANTS = ?", "T1").isEmpty());
		assertEquals(1, status(other));
	}

	private static int status(TriggerInfo ti) throws Exception {
		return num("select STATUS from F4_TRIGGER_TASK where TASK_PLAN_ID = ?", ti.getTaskPlanId());
	}

	/** the sum of a counting hash; its values are numbers as text, whichever client wrote them */
	private static long sum(String key) {
		long sum = 0;
		// StringCodec reads each value as raw text. Parsing it as a double and truncating turns
		// both "2" and "2.0" into 2.
		for (String v : redisson.<String, String>getMap(key, StringCodec.INSTANCE).readAllValues()) {
			sum += (long) Double.parseDouble(v);
		}
		return sum;
	}
}
