/*
 * Tests the scheduler in single-tenant mode with only the database. It covers the management
 * service's storing, pausing, resuming and deleting of plans, paged info queries, the sync of
 * plans into Quartz, cron and once plans firing, failure logging, task wrappers, the database
 * lock, singleton tasks, the health check and the Quartz service. Class setup lets the live timers
 * run one plan and then stops them, so later tests call sync() themselves; each test ends by
 * making every plan inactive and syncing. Tests share the tables and the static RAN and SEEN
 * collections, so each one looks up rows by its own plan ids.
 */
package com.galnovex.f4.schedule;

import static com.galnovex.f4.schedule.SchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.quartz.CronTrigger;
import org.quartz.Scheduler;
import org.quartz.Trigger.TriggerState;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.schedule.db.PageQuery;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.mng.ITaskInfoService;
import com.galnovex.f4.schedule.mng.ITriggerInfoService;
import com.galnovex.f4.schedule.mng.impl.SqlUtil;
import com.galnovex.f4.schedule.node.MonitorVO;
import com.galnovex.f4.schedule.node.NodeInfo;
import com.galnovex.f4.schedule.node.SchNodeBaseTask;
import com.galnovex.f4.schedule.task.QuartzService;
import com.galnovex.f4.schedule.task.locks.TaskLockByDB;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

/** The scheduler in single-tenant mode without Redis. */
public class ScheduleServiceTest {

	/**
	 * Set once in class setup, while the timers still run, and checked by the first test.
	 */
	private static TriggerInfo firstPlan;
	private static Map<String, Object> firstLog;

	/** As a program runs it: the plan is added after start, the timers share it to this node and Quartz fires it. */
	@BeforeClass
	public static void startAndLetTheTimersRunAPlan() throws Exception {
		start(false, "plans");
		// Added before quiet(), so the real heartbeat, balance and sync timers have to hand the
		// plan to this node and into Quartz before its log row can appear.
		firstPlan = plan(OkTask.class, EVERY_SECOND, null, null);
		firstLog = awaitLog(firstPlan);
		quiet();
	}

	@AfterClass
	public static void closeStopsQuartzAndTheNodeTasks() throws Exception {
		ScheduleServiceImpl service = sch;
		stop();
		// stop() closed the context; closing must have shut down both Quartz and the node
		// executor.
		assertTrue(service.getQuartzService().getQuartzScheduler().isShutdown());
		assertTrue(service.getScheduledExecutorService().isShutdown());
	}

	@After
	public void drop() throws Exception {
		dropPlans();
	}

	@Test
	public void aPlanAddedThroughTheManagementServiceFiresOnTheTimersAndIsLogged() throws Exception {
		assertEquals("success", firstLog.get("RESULT"));
		assertEquals(NodeUtil.getNodeId(), firstLog.get("NODE_ID"));
		assertEquals(firstPlan.getTaskInfo().getTaskId(), firstLog.get("TASK_ID"));
		assertNotNull(firstLog.get("START_TIME"));
		assertNotNull(firstLog.get("END_TIME"));
		assertNull(firstLog.get("ERROR_MSG"));
		assertTrue(RAN.contains(firstPlan.getTaskPlanId()));
		assertSame(ctx.getBean(SchConstant.class), SEEN.get(firstPlan.getTaskPlanId() + "#schConstant"));
	}

	@Test
	public void managementServiceStoresPlansAndPausesResumesAndDeletesThemByPlanAndByNode() throws Exception {
		ISchMngService mng = sch.getMngService();
		TriggerInfo a = plan(OkTask.class, NEVER, null, null);
		// A generated plan id has 36 characters.
		assertEquals(36, a.getTaskPlanId().length());
		assertEquals(a.getTaskInfo().getTaskId(), rows("select TASK_ID from F4_TRIGGER_TASK where TASK_PLAN_ID = ?", a.getTaskPlanId()).get(0).get("TASK_ID"));
		TaskInfo given = new TaskInfo();
		given.setTaskId("task-given");
		// A preset task id is kept and returned instead of a new one.
		assertEquals("task-given", mng.addTaskInfo(given));
		TriggerInfo b = new TriggerInfo();
		b.setTaskPlanId("plan-given");
		b.setTaskInfo(given);
		b.setNodeId("node-x");
		b.setStatus(1);
		assertEquals("plan-given", mng.addTrigger(b));

		// Pausing writes STATUS 0 to the plan row.
		assertTrue(mng.updateTrigger(a, ISchMngService.OprType.pause));
		assertEquals(0, status(a.getTaskPlanId()));
		// Brings the object in line with the paused row before resuming it.
		a.setStatus(0);
		assertTrue(mng.resumeTrigger(a));
		assertEquals(1, status(a.getTaskPlanId()));
		TriggerInfo unknown = new TriggerInfo();
		unknown.setTaskPlanId("no-such-plan");
		// A plan id with no row gives false, not an exception.
		assertFalse(mng.pauseTrigger(unknown));

		// the node forms match NODE_ID only
		assertTrue(mng.pauseNodeTrigger("node-x"));
		assertEquals(0, status("plan-given"));
		assertEquals(1, status(a.getTaskPlanId()));
		assertTrue(mng.resumeNodeTrigger("node-x"));
		assertEquals(1, status("plan-given"));
		try {
			mng.updateTriggerByTenantId("T1", ISchMngService.OprType.pause);
			fail("tenant form in single-tenant mode");
		} catch (Exception expected) {
		}
		// Deletes every plan whose NODE_ID is node-x, here only plan-given.
		assertTrue(mng.delNodeTrigger("node-x"));
		assertTrue(rows("select * from F4_TRIGGER_TASK where TASK_PLAN_ID = ?", "plan-given").isEmpty());

		// a row is deleted when all the given fields match
		TriggerInfo c = plan(OkTask.class, NEVER, null, null);
		// a still carries STATUS 0 while its row has 1, so no row matches and nothing is deleted.
		assertTrue(mng.delTrigger(a));
		assertEquals(1, status(a.getTaskPlanId()));
		// Now every set field of a matches its row, so a and c are both deleted.
		a.setStatus(1);
		assertTrue(mng.delTriggers(Arrays.asList(a, c)));
		assertTrue(rows("select * from F4_TRIGGER_TASK where TASK_PLAN_ID in (?, ?)", a.getTaskPlanId(), c.getTaskPlanId()).isEmpty());
	}

	@Test
	public void infoServicesPageWithLikeMatchesAndSaveOrDeleteListsInOneTransaction() throws Exception {
		ITaskInfoService tasks = sch.getMngService().getTaskInfoService();
		// Three names, two starting with pq-a, for the like match below.
		for (String name : new String[] { "pq-a1", "pq-a2", "pq-b1" }) {
			TaskInfo t = new TaskInfo();
			t.setTaskName(name);
			t.setStatus(1);
			tasks.save(t);
		}
		TaskInfo cond = new TaskInfo();
		cond.setTaskName("pq-a");
		// Arguments are the condition, page size 1 and page 2: two matches make two pages, and
		// page 2 holds the one remaining row.
		PageQuery<Map<String, Object>> pq = tasks.query(cond, 1, 2);
		assertEquals(2, pq.getTotalRecords());
		assertEquals(2, pq.getTotalPages());
		assertEquals(2, pq.getCurPage());
		assertEquals(1, pq.getRecords().size());
		// A page past the last, here 5 of 2, comes back as page 1.
		assertEquals(1, tasks.query(cond, 1, 5).getCurPage());
		cond.setTaskName("pq-none");
		pq = tasks.query(cond, 10, 1);
		assertEquals(0, pq.getTotalRecords());
		// No match gives 0 records and current page 0.
		assertEquals(0, pq.getCurPage());

		TaskInfo val = new TaskInfo();
		val.setStatus(0);
		cond.setTaskName("pq-b1");
		// Writes val's fields to the rows matching cond and returns how many changed, here 1.
		assertEquals(1, tasks.update(val, cond));
		String b1 = (String) tasks.query(cond, 10, 1).getRecords().get(0).get("TASK_ID");
		assertEquals(0, tasks.selectById(b1).get("STATUS"));
		assertEquals(1, tasks.delById(b1));
		// A deleted id gives null from selectById.
		assertNull(tasks.selectById(b1));

		// a Boolean field is matched as 1 or 0
		NodeInfo node = new NodeInfo();
		node.setIsMaster(true);
		StringBuffer where = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		// Only the set field yields a parameter, and true becomes the Integer 1.
		SqlUtil.genPQSqlAndParams(node, where, params);
		assertEquals(Arrays.<Object>asList(1), params);

		ITriggerInfoService triggers = sch.getMngService().getTriggerInfoService();
		TriggerInfo x = new TriggerInfo();
		x.setTaskPlanId("plan-dup");
		TriggerInfo dup = new TriggerInfo();
		dup.setTaskPlanId("plan-dup");
		try {
			// The second plan repeats the first id, so the batch throws SchDaoException and the
			// first insert is rolled back too, as the null lookup after it shows.
			triggers.save(Arrays.asList(x, dup));
			fail("duplicate id saved");
		} catch (SchDaoException expected) {
		}
		assertNull(triggers.selectById(x.getTaskPlanId()));
		// Plans without ids get new ones, which the returned list holds.
		List<String> ids = triggers.save(Arrays.asList(new TriggerInfo(), new TriggerInfo()));
		assertEquals(ids.get(1), triggers.selectById(ids.get(1)).get("TASK_PLAN_ID"));
		TriggerInfo first = new TriggerInfo();
		first.setTaskPlanId(ids.get(0));
		TriggerInfo second = new TriggerInfo();
		second.setTaskPlanId(ids.get(1));
		// Both rows go in one call, which returns the count, 2.
		assertEquals(2, triggers.del(Arrays.asList(first, second)));
	}

	@Test
	public void syncPutsActivePlansIntoQuartzRebuildsLaterUpdatedOnesAndDropsInactiveOnes() throws Exception {
		TriggerInfo a = plan(OkTask.class, NEVER, null, null);
		TriggerInfo off = plan(OkTask.class, NEVER, null, null);
		TriggerInfo ran = plan(OkTask.class, null, null, null);
		// Made inactive straight in the table, so sync must leave it out of Quartz.
		update("update F4_TRIGGER_TASK set STATUS = 0 where TASK_PLAN_ID = ?", off.getTaskPlanId());
		// A once-plan marked as already run, which sync also leaves out.
		update("update F4_TRIGGER_TASK set IS_RUN = 1 where TASK_PLAN_ID = ?", ran.getTaskPlanId());
		sync();
		assertEquals(NEVER, ((CronTrigger) quartzTrigger(a)).getCronExpression());
		assertNull(quartzTrigger(off));
		assertNull(quartzTrigger(ran));

		String other = "0 0 0 1 2 ? 2099";
		// Changing only the cron does not reach Quartz: UPDATE_DATE is unchanged, so sync keeps
		// the old expression.
		update("update F4_TRIGGER_TASK set CRON_EXPRESSION = ? where TASK_PLAN_ID = ?", other, a.getTaskPlanId());
		sync();
		assertEquals(NEVER, ((CronTrigger) quartzTrigger(a)).getCronExpression());
		// An UPDATE_DATE one second later than the stored one makes sync rebuild the trigger with
		// the new cron.
		update("update F4_TRIGGER_TASK set UPDATE_DATE = ? where TASK_PLAN_ID = ?",
				new Timestamp(a.getUpdateDate().getTime() + 1000), a.getTaskPlanId());
		sync();
		assertEquals(other, ((CronTrigger) quartzTrigger(a)).getCronExpression());

		// An inactive plan is removed from Quartz on the next sync.
		update("update F4_TRIGGER_TASK set STATUS = 0 where TASK_PLAN_ID = ?", a.getTaskPlanId());
		sync();
		assertNull(quartzTrigger(a));
	}

	@Test
	public void cronPlansFireOnTheirExpressionAndOncePlansFireOnceAtTheirStartDate() throws Exception {
		// Rounds down to a whole second and adds 3 s; at 12.4 s past a minute this gives 15.0 s.
		Date start = new Date((System.currentTimeMillis() / 1000 + 3) * 1000);
		TriggerInfo once = plan(OkTask.class, null, null, start);
		// A once-plan with no start date fires on the first sync.
		TriggerInfo now = plan(OkTask.class, null, null, null);
		TriggerInfo cron = plan(OkTask.class, EVERY_SECOND, null, null);
		sync();
		// The once-plan's next fire time is its start date to the millisecond.
		assertEquals(start.getTime(), quartzTrigger(once).getNextFireTime().getTime());
		assertEquals("success", awaitLog(now).get("RESULT"));
		assertFalse(((Date) awaitLog(once).get("START_TIME")).before(start));
		// After firing, the once-plan's row is marked IS_RUN 1, which keeps later syncs from
		// scheduling it again.
		assertEquals(1, num("select IS_RUN from F4_TRIGGER_TASK where TASK_PLAN_ID = ?", once.getTaskPlanId()));

		// The having clause returns a row only once three runs are logged, so await polls until
		// then.
		await("select count(*) from F4_TASK_LOG where TASK_PLAN_ID = ? and RESULT is not null having count(*) >= 3", cron.getTaskPlanId());
		List<Map<String, Object>> logs = rows("select START_TIME from F4_TASK_LOG where TASK_PLAN_ID = ? order by START_TIME", cron.getTaskPlanId());
		// Runs one and three of an every-second cron are two fire times apart, about 2000 ms; the
		// 1000 to 3000 ms window allows for start delays.
		long span = ((Date) logs.get(2).get("START_TIME")).getTime() - ((Date) logs.get(0).get("START_TIME")).getTime();
		assertTrue("three runs in " + span + " ms", span >= 1000 && span <= 3000);
		for (TriggerInfo ti : new TriggerInfo[] { once, now }) {
			// Each plan without a cron logs exactly one run.
			assertEquals(1, num("select count(*) from F4_TASK_LOG where TASK_PLAN_ID = ?", ti.getTaskPlanId()));
		}
	}

	@Test
	public void aFailedRunIsLoggedAsFailWithItsStackCutToErrorStackLen() throws Exception {
		TriggerInfo ti = plan(FailTask.class, null, null, null);
		sync();
		Map<String, Object> log = awaitLog(ti);
		assertEquals("fail", log.get("RESULT"));
		String stack = (String) log.get("ERROR_MSG");
		assertTrue(stack, stack.startsWith(IllegalStateException.class.getName()));
		// FailTask's message is 3000 characters, so the logged stack is cut to exactly 1000,
		// starting with the exception class name.
		assertEquals(1000, stack.length());
	}

	@Test
	public void aConfiguredTaskWrapperRunsInPlaceOfEachPlansTaskAndIsHandedItsClass() throws Exception {
		SchConstant conf = ctx.getBean(SchConstant.class);
		// Each run now goes through WrapTask, which receives OkTask.class instead of running it;
		// the finally block restores null so the other tests run tasks directly.
		conf.setTaskWrapper(WrapTask.class.getName());
		try {
			TriggerInfo ti = plan(OkTask.class, null, null, null);
			sync();
			assertEquals("success", awaitLog(ti).get("RESULT"));
			assertEquals(OkTask.class, SEEN.get(ti.getTaskPlanId() + "#wrapped"));
			// OkTask.execute never ran, so its id is not in RAN.
			assertFalse(RAN.contains(ti.getTaskPlanId()));
		} finally {
			conf.setTaskWrapper(null);
		}
	}

	@Test
	public void dbLockIsTakenWhenMissingFreeOrOlderThanItsExpiry() throws Exception {
		TaskLockByDB lock = new TaskLockByDB(ctx, "lock-a", 60000, null);
		// A missing lock row is created as held, STATUS 1.
		assertTrue(lock.lock());
		assertEquals(1, lockStatus("lock-a"));
		// Another lock object on the same id is refused while the first holds it.
		assertFalse(new TaskLockByDB(ctx, "lock-a", 60000, null).lock());
		lock.unlock();
		assertEquals(0, lockStatus("lock-a"));
		assertTrue(lock.lock());
		// Backdating by 61 s: a 120000 ms expiry still sees the lock as held, a 60000 ms expiry
		// sees it as expired and takes it.
		update("update F4_TASK_LOCK set UPDATE_DATE = ? where LOCK_ID = ?", new Timestamp(System.currentTimeMillis() - 61000), "lock-a");
		assertFalse(new TaskLockByDB(ctx, "lock-a", 120000, null).lock());
		assertTrue(new TaskLockByDB(ctx, "lock-a", 60000, null).lock());
	}

	@Test
	public void singletonRunsHoldTheLockAndFailWithoutRunningWhileItIsHeldOrTheirTenantIsMissing() throws Exception {
		TriggerInfo free = plan(GsTask.class, null, null, null);
		TriggerInfo held = plan(GsTask.class, null, null, null);
		// A tenant singleton planned with a null tenant.
		TriggerInfo noTenant = plan(TsTask.class, null, null, null);
		Timestamp now = new Timestamp(System.currentTimeMillis());
		// Pre-takes held's lock, dated now so it has not expired.
		update("insert into F4_TASK_LOCK (LOCK_ID, STATUS, UPDATE_DATE, CREATE_DATE) values (?, 1, ?, ?)", held.getTaskInfo().getTaskId(), now, now);
		sync();
		assertEquals("success", awaitLog(free).get("RESULT"));
		assertTrue(RAN.contains(free.getTaskPlanId()));
		// The free run released its lock back to 0.
		assertEquals(0, lockStatus(free.getTaskInfo().getTaskId()));
		Map<String, Object> log = awaitLog(held);
		assertEquals("fail", log.get("RESULT"));
		assertTrue(((String) log.get("ERROR_MSG")).contains("the task is executing"));
		// The held lock stays 1: a run that could not take the lock leaves it as it was.
		assertEquals(1, lockStatus(held.getTaskInfo().getTaskId()));
		log = awaitLog(noTenant);
		assertTrue(((String) log.get("ERROR_MSG")).contains("tenant id illegal"));
		// Neither refused run reached its task body.
		assertFalse(RAN.contains(held.getTaskPlanId()) || RAN.contains(noTenant.getTaskPlanId()));
	}

	@Test
	public void healthCheckInterruptsAJobPastItsDurationAndRebuildsAnOverrunningNodeTask() throws Exception {
		gate = new CountDownLatch(1);
		TriggerInfo ti = plan(BlockTask.class, null, null, null);
		// DURATION 1, so after the 1100 ms wait below the blocked run has outlived it.
		update("update F4_TRIGGER_TASK set DURATION = 1 where TASK_PLAN_ID = ?", ti.getTaskPlanId());
		sync();
		awaitRun(ti);
		Thread.sleep(1100);
		SchNodeBaseTask health = sch.getMvoMap().get("SchNodeHealthChecker").getTask();
		// One health check interrupts the blocked BlockTask, whose InterruptedException from
		// gate.await is logged as its error.
		health.run();
		Map<String, Object> log = awaitLog(ti);
		assertTrue(((String) log.get("ERROR_MSG")).startsWith(InterruptedException.class.getName()));
		assertTrue(((Number) log.get("DURATION")).longValue() >= 1000);

		final CountDownLatch runs = new CountDownLatch(2);
		// Counts down on each run and then sleeps 20 s, so its first run is still going when the
		// health check looks.
		SchNodeBaseTask stuck = new SchNodeBaseTask() {
			@Override
			public void execute() {
				runs.countDown();
				try {
					Thread.sleep(20000);
				} catch (InterruptedException e) {
				}
			}

			@Override
			public String getTaskName() {
				return "stuck";
			}
		};
		// Scheduled on the node executor with delay 0 and period 300, and registered in the map
		// the health check scans.
		MonitorVO before = sch.addTask(sch.getScheduledExecutorService(), stuck, 0, 300);
		sch.getMvoMap().put("stuck", before);
		// Waits until the first run has started.
		while (runs.getCount() == 2) {
			Thread.sleep(10);
		}
		Thread.sleep(10);
		SchConstant conf = ctx.getBean(SchConstant.class);
		conf.nodeTaskMaxDuration = 0; // the field, unlike the setter, takes any value
		try {
			// With a limit of 0, the running stuck task counts as overrunning, so the check
			// cancels its future and schedules the same task again.
			health.run();
		} finally {
			conf.setNodeTaskMaxDuration(60);
		}
		// A second countdown can only come from the rebuilt schedule, since the first run was
		// stopped mid-sleep.
		assertTrue(runs.await(5, TimeUnit.SECONDS));
		MonitorVO after = sch.getMvoMap().remove("stuck");
		// Stops the rebuilt timer so the sleeping task does not outlive the test.
		after.getFuture().cancel(true);
		assertTrue(before.getFuture().isCancelled());
		assertSame(stuck, after.getTask());
	}

	@Test
	public void quartzServicePausesResumesAndDeletesTriggersAndRefusesTenantCallsInSingleTenantMode() throws Exception {
		QuartzService qs = sch.getQuartzService();
		Scheduler qz = qs.getQuartzScheduler();
		TriggerInfo a = plan(OkTask.class, NEVER, null, null);
		TriggerInfo b = plan(OkTask.class, NEVER, null, null);
		TriggerInfo c = plan(OkTask.class, NEVER, null, null);
		sync();
		qs.pauseTrigger(a);
		// Quartz reports PAUSED, and after resuming NORMAL again.
		assertEquals(TriggerState.PAUSED, qz.getTriggerState(quartzTrigger(a).getKey()));
		qs.resumeTrigger(a);
		assertEquals(TriggerState.NORMAL, qz.getTriggerState(quartzTrigger(a).getKey()));
		TriggerInfo unknown = new TriggerInfo();
		unknown.setTaskPlanId("no-such-plan");
		try {
			// An unknown plan raises ScheduleException here, where the management service returned
			// false.
			qs.resumeTrigger(unknown);
			fail("resumed an unknown trigger");
		} catch (ScheduleException expected) {
			assertTrue(expected.getMessage().contains("not found"));
		}

		// Deleting removes the Quartz trigger and sets the plan row to STATUS 0, keeping the row.
		qs.delTrigger(a);
		assertNull(quartzTrigger(a));
		assertEquals(0, status(a.getTaskPlanId()));
		qs.delTriggers(Arrays.asList(b, c));
		assertNull(quartzTrigger(b));
		assertNull(quartzTrigger(c));
		// Both rows are at 0, so their sum is 0.
		assertEquals(0, status(b.getTaskPlanId()) + status(c.getTaskPlanId()));

		// Each of the three tenant calls must throw ScheduleException mentioning not support;
		// fail() throws AssertionError, which this catch does not take, so a call that succeeds
		// fails the test.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) {
					qs.pauseTenant("T1");
				} else if (i == 1) {
					qs.resumeTenant("T1");
				} else {
					qs.delTenant("T1");
				}
				fail("tenant call in single-tenant mode");
			} catch (ScheduleException expected) {
				assertTrue(expected.getMessage().contains("not support"));
			}
		}
	}

	private static int status(String planId) throws Exception {
		// STATUS of a plan row; num throws IndexOutOfBoundsException when the row is gone.
		return num("select STATUS from F4_TRIGGER_TASK where TASK_PLAN_ID = ?", planId);
	}

	private static int lockStatus(String lockId) throws Exception {
		// STATUS of a lock row, failing the same way when the row is missing.
		return num("select STATUS from F4_TASK_LOCK where LOCK_ID = ?", lockId);
	}
}
