package com.galnovex.f4.schedule;

import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.quartz.Trigger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.task.BalanceTask;
import com.galnovex.f4.common.balancer.task.HeartBeatTask;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.node.MonitorVO;
import com.galnovex.f4.schedule.task.GlobalSingletonTask;
import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.task.TenantSingletonTask;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.schedule.task.wrappers.BaseTaskWrapper;
import com.galnovex.f4.schedule.utils.QuartzUtil;

/**
 * The scheduler of f4-schedule-test.xml for the tests, the tasks they plan, and the rows they read.
 */
public final class SchTestSupport {

	public static final String NEVER = "0 0 0 1 1 ? 2099";
	public static final String EVERY_SECOND = "* * * * * ?";

	/** plan ids in the order their task bodies ran */
	public static final Queue<String> RAN = new ConcurrentLinkedQueue<String>();
	/** what a run saw, by plan id + "#" + what */
	public static final Map<String, Object> SEEN = new ConcurrentHashMap<String, Object>();
	/** BlockTask waits for it */
	public static volatile CountDownLatch gate = new CountDownLatch(1);

	static ClassPathXmlApplicationContext ctx;
	static ScheduleServiceImpl sch;

	private SchTestSupport() {
	}

	/** Starts the scheduler over a clean schedule and balancer state; collector "plans" or "tenant". */
	static void start(boolean multiTenant, String collector, String... extraXml) throws Exception {
		clean();
		System.setProperty("f4.sch.collector", collector);
		String[] files = new String[extraXml.length + 1];
		files[0] = "f4-schedule-test.xml";
		System.arraycopy(extraXml, 0, files, 1, extraXml.length);
		ctx = TestDb.context(multiTenant, files);
		sch = ctx.getBean(ScheduleServiceImpl.class);
	}

	static void stop() throws Exception {
		if (ctx != null) {
			ctx.close();
			ctx = null;
		}
		System.clearProperty("f4.sch.collector");
		clean();
	}

	/** Stops the balancer's and the node's timers, so that the tests drive them (see sync). */
	static void quiet() {
		ctx.getBean(BalancerImpl.class).destroy();
		for (MonitorVO mvo : sch.getMvoMap().values()) {
			mvo.getFuture().cancel(false);
		}
	}

	/** One turn of the timers: heartbeat and balance, then the node's sync of plans into Quartz. */
	static void sync() {
		BalancerImpl balancer = ctx.getBean(BalancerImpl.class);
		DBServiceImpl db = ctx.getBean(DBServiceImpl.class);
		new HeartBeatTask(balancer, db).run();
		new BalanceTask(balancer, db).run();
		sch.getMvoMap().get("SchNodeQtzAgent").getTask().run();
	}

	/** Makes every plan inactive and syncs, so Quartz drops them. */
	static void dropPlans() throws Exception {
		TestDb.exec("update F4_TRIGGER_TASK set STATUS = 0");
		sync();
	}

	static void clean() throws Exception {
		TestDb.exec("delete from F4_TRIGGER_TASK", "delete from F4_TASK_INFO", "delete from F4_TASK_LOG",
				"delete from F4_TASK_LOCK", "delete from F4_NODE_INFO", "delete from F4_NODE_BALANCE");
	}

	/** Adds a task and its active plan through the management service: cron, or a once-plan when cron is null. */
	static TriggerInfo plan(Class<?> taskClass, String cron, String tenant, Date start) throws Exception {
		TaskInfo task = new TaskInfo();
		task.setTaskName(taskClass.getSimpleName());
		task.setTaskClass(taskClass.getName());
		task.setStatus(1);
		sch.getMngService().addTaskInfo(task);
		TriggerInfo ti = new TriggerInfo();
		ti.setTaskInfo(task);
		ti.setTenants(tenant);
		ti.setTaskPlanName("plan of " + taskClass.getSimpleName());
		ti.setStatus(1);
		ti.setTaskType(cron == null ? 0 : 1);
		ti.setIsRun(0);
		ti.setCronExpression(cron);
		ti.setStartDate(start);
		ti.setDuration(60L);
		ti.setCreateDate(new Date());
		ti.setUpdateDate(new Date());
		sch.getMngService().addTrigger(ti);
		return ti;
	}

	static Trigger quartzTrigger(TriggerInfo ti) throws Exception {
		return sch.getQuartzService().getQuartzScheduler()
				.getTrigger(QuartzUtil.getTriggerKey(ti, ctx.getBean(SchConstant.class).isMultiTenant()));
	}

	static List<Map<String, Object>> rows(String sql, Object... args) throws Exception {
		List<Map<String, Object>> ret = new ArrayList<Map<String, Object>>();
		try (Connection conn = TestDb.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					Map<String, Object> row = new HashMap<String, Object>();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						row.put(md.getColumnLabel(i).toUpperCase(),
								md.getColumnType(i) == Types.TIMESTAMP ? rs.getTimestamp(i) : rs.getObject(i));
					}
					ret.add(row);
				}
			}
		}
		return ret;
	}

	/** the first column of the first row, as an int */
	static int num(String sql, Object... args) throws Exception {
		return ((Number) rows(sql, args).get(0).values().iterator().next()).intValue();
	}

	static int update(String sql, Object... args) throws Exception {
		try (Connection conn = TestDb.connect(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				ps.setObject(i + 1, args[i]);
			}
			return ps.executeUpdate();
		}
	}

	/** The first row of sql within 40 s, polled every 100 ms. */
	static Map<String, Object> await(String sql, Object... args) throws Exception {
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			List<Map<String, Object>> ret = rows(sql, args);
			if (!ret.isEmpty()) {
				return ret.get(0);
			}
			Thread.sleep(100);
		}
		fail("no row in 40 s: " + sql);
		return null;
	}

	/** The completed F4_TASK_LOG row of a plan, in table (e.g. a tenant's schema.F4_TASK_LOG) */
	static Map<String, Object> awaitLog(String table, TriggerInfo ti) throws Exception {
		return await("select * from " + table + " where TASK_PLAN_ID = ? and RESULT is not null", ti.getTaskPlanId());
	}

	static Map<String, Object> awaitLog(TriggerInfo ti) throws Exception {
		return awaitLog("F4_TASK_LOG", ti);
	}

	static void awaitRun(TriggerInfo ti) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!RAN.contains(ti.getTaskPlanId())) {
			if (System.currentTimeMillis() > end) {
				fail("plan did not run in 20 s");
			}
			Thread.sleep(50);
		}
	}

	/** records its run, the injected settings and the tenant dbService holds */
	public static class OkTask extends Task {
		@Override
		public void execute() throws Exception {
			String id = getTriggerInfo().getTaskPlanId();
			SEEN.put(id + "#schConstant", schConstant);
			SEEN.put(id + "#tenant", String.valueOf(getAppCtx().getBean(DBServiceImpl.class).getTenant()));
			RAN.add(id);
		}
	}

	public static class FailTask extends Task {
		@Override
		public void execute() throws Exception {
			RAN.add(getTriggerInfo().getTaskPlanId());
			throw new IllegalStateException(new String(new char[3000]).replace('\0', 'x'));
		}
	}

	/** waits for gate, at most 20 s */
	public static class BlockTask extends Task {
		@Override
		public void execute() throws Exception {
			RAN.add(getTriggerInfo().getTaskPlanId());
			gate.await(20, TimeUnit.SECONDS);
		}
	}

	public static class GsTask extends GlobalSingletonTask {
		@Override
		public void execute() throws Exception {
			RAN.add(getTriggerInfo().getTaskPlanId());
		}
	}

	public static class TsTask extends TenantSingletonTask {
		@Override
		public void execute() throws Exception {
			RAN.add(getTriggerInfo().getTaskPlanId());
		}
	}

	public static class WrapTask extends BaseTaskWrapper {
		@Override
		public void wrapper(Class<? extends Object> task) throws Exception {
			SEEN.put(getTriggerInfo().getTaskPlanId() + "#wrapped", task);
		}
	}
}
