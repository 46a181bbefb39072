/*
 * Runs the scheduler in single-tenant mode with the Redis configuration added, and checks what it
 * keeps in Redis hashes: the task lock fields under sch:tasklock and the per-node counters for
 * running tasks, results and misfires. The class starts once with its timers stopped, so each test
 * drives heartbeat, balance and plan sync itself. Every test ends by making all plans inactive and
 * syncing, so Quartz drops them.
 */
package com.galnovex.f4.schedule;

import static com.galnovex.f4.schedule.SchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.task.locks.TaskLockByRedis;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.schedule.utils.DateTimeUtil;

/** The scheduler in single-tenant mode over a Spring Data RedisConnectionFactory. */
public class ScheduleRedisTest {

	private static StringRedisTemplate redis;

	@BeforeClass
	public static void startQuiet() throws Exception {
		start(false, "plans", "f4-schedule-redis.xml");
		// From here on, plans reach Quartz only when a test calls sync().
		quiet();
		redis = new StringRedisTemplate(ctx.getBean(RedisConnectionFactory.class));
	}

	@AfterClass
	public static void close() throws Exception {
		stop();
	}

	@After
	public void drop() throws Exception {
		dropPlans();
	}

	@Test
	public void redisLockIsAFieldOfSchTasklockTakenWhenFreeOrExpiredAndSingletonRunsTakeIt() throws Exception {
		String id = "lock-" + UUID.randomUUID();
		// Takes the lock id, an expiry in milliseconds and a null last argument.
		TaskLockByRedis lock = new TaskLockByRedis(ctx, id, 60000, null);
		assertTrue(lock.lock());
		// The field is a status, 1 for held or 0 for free, then an @ and a millisecond time.
		assertTrue(field(id).startsWith("1@"));
		// A second lock object on the same id is refused while the first holds it.
		assertFalse(new TaskLockByRedis(ctx, id, 60000, null).lock());
		lock.unlock();
		assertTrue(field(id).startsWith("0@"));
		assertTrue(lock.lock());
		// Backdates the held field by 61 s: a lock with a 120000 ms expiry still sees it as held,
		// one with 60000 ms sees it as expired and takes it.
		redis.opsForHash().put("sch:tasklock", id, "1@" + (System.currentTimeMillis() - 61000));
		assertFalse(new TaskLockByRedis(ctx, id, 120000, null).lock());
		assertTrue(new TaskLockByRedis(ctx, id, 60000, null).lock());
		redis.opsForHash().delete("sch:tasklock", id);

		// A global singleton once-plan; its lock field is keyed by its task id.
		TriggerInfo ti = plan(GsTask.class, null, null, null);
		sync();
		assertEquals("success", awaitLog(ti).get("RESULT"));
		assertTrue(field(ti.getTaskInfo().getTaskId()).startsWith("0@"));
		// With Redis configured, the singleton's lock lives only in Redis and nothing is written
		// to F4_TASK_LOCK.
		assertTrue(rows("select * from F4_TASK_LOCK").isEmpty());
		redis.opsForHash().delete("sch:tasklock", ti.getTaskInfo().getTaskId());
	}

	@Test
	public void monitorAndListenerCountRunningTasksResultsAndMisfiresPerMinute() throws Exception {
		String node = NodeUtil.getNodeId();
		// Counters are compared as sums over every field of each hash, so values left by earlier
		// runs only shift the baseline.
		long running = sum("sch:concurrency@" + node);
		long success = sum("sch:result:success@" + node);
		long failed = sum("sch:result:fail@" + node);
		long misfired = sum("sch:result:misfired@" + node);
		// A fresh gate, since an earlier run may have opened the shared one.
		gate = new CountDownLatch(1);
		TriggerInfo block = plan(BlockTask.class, null, null, null);
		TriggerInfo fail = plan(FailTask.class, null, null, null);
		sync();
		awaitRun(block);
		awaitLog(fail);
		// Read while BlockTask still waits on the gate, so at least one task counts as running.
		long counter = Task.getCounter();
		String minute = DateTimeUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
		// One monitor run by hand adds the running count to this minute's field of the concurrency
		// hash.
		sch.getMvoMap().get("SchNodeMonitorTask").getTask().run();
		assertTrue(counter >= 1);
		assertEquals(running + counter, sum("sch:concurrency@" + node));
		// The minute after is also accepted, since the monitor run may cross a minute boundary.
		assertTrue(redis.opsForHash().hasKey("sch:concurrency@" + node, minute)
				|| redis.opsForHash().hasKey("sch:concurrency@" + node, DateTimeUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm")));
		// Opening the gate lets BlockTask finish, so it is logged as a success.
		gate.countDown();
		awaitLog(block);
		assertEquals(success + 1, sum("sch:result:success@" + node));
		assertEquals(failed + 1, sum("sch:result:fail@" + node));

		// a trigger paused past Quartz's misfire threshold (5 s) misfires when resumed
		SchConstant conf = ctx.getBean(SchConstant.class);
		// The finally block turns misfire logging off again for the other tests.
		conf.setIsLoggingMisfire(true);
		try {
			TriggerInfo cron = plan(OkTask.class, EVERY_SECOND, null, null);
			sync();
			sch.getQuartzService().pauseTrigger(cron);
			// 6500 ms leaves 1.5 s over the misfire threshold.
			Thread.sleep(6500);
			sch.getQuartzService().resumeTrigger(cron);
			// The counter is checked right after resuming, with no polling.
			assertEquals(misfired + 1, sum("sch:result:misfired@" + node));
			Map<String, Object> log = await("select * from F4_TASK_LOG where TASK_PLAN_ID = ? and IS_MISFIRE = 1", cron.getTaskPlanId());
			assertEquals("misfired", log.get("RESULT"));
		} finally {
			conf.setIsLoggingMisfire(false);
		}
	}

	private static String field(String id) {
		// The raw lock field for an id, or null when the hash has none.
		return (String) redis.opsForHash().get("sch:tasklock", id);
	}

	/**
	 * Adds every field value of a hash, each parsed as a decimal long; an empty or missing hash
	 * gives 0.
	 */
	private static long sum(String key) {
		long sum = 0;
		for (Object v : redis.opsForHash().values(key)) {
			sum += Long.parseLong((String) v);
		}
		return sum;
	}
}
