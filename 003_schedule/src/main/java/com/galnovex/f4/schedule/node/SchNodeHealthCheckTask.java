/*
 * Checks the health of this scheduling node on each run. It logs the state of every registered
 * node task, logs Quartz jobs running past their plan's duration, interrupts ThreadManager job
 * threads that exceeded their own duration, and finally cancels and reschedules any node task
 * whose current run exceeds the configured maximum. The two logging steps catch their own errors
 * so later steps still run, while an error elsewhere ends the pass and is only logged.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.task.threads.mng.JobThreadMeta;
import com.galnovex.f4.schedule.task.threads.mng.ThreadManager;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;

import org.quartz.JobExecutionContext;
import org.quartz.Scheduler;
import org.springframework.context.ApplicationContext;

/**
 * 调度引擎节点健康检查定时任务
 */
public class SchNodeHealthCheckTask extends SchNodeBaseTask {

	private final static String taskName = "SchNodeHealthChecker";

	private ScheduleServiceImpl scheduleService;
	private SchConstant schConst;

	public SchNodeHealthCheckTask(ApplicationContext appCtx) {
		scheduleService = appCtx.getBean(ScheduleServiceImpl.class);
		schConst = appCtx.getBean(SchConstant.class);
	}

	@Override
	public String getTaskName() {
		return taskName;
	}

	@Override
	public void execute() {
		try {
			// mvoMap is the schedule service's live registry of node tasks, each entry holding the
			// task, its future, initial delay and period; the loop below changes it while
			// iterating, which ConcurrentHashMap allows.
			ConcurrentHashMap<String, MonitorVO> mvoMap = scheduleService.getMvoMap();
			// 1、输出所有任务状态
			printTaskStatus();

			// 2、输出任务执行超时的任务
			printTimeoutJob();

			// 3、对超时任务进行处理
			jobTimeoutProcess();

			// 4、定时任务超时，则重启该任务
			ScheduledExecutorService executorService = scheduleService.getScheduledExecutorService();

			for (Map.Entry<String, MonitorVO> entry : mvoMap.entrySet()) {
				SchNodeBaseTask task = entry.getValue().getTask();
				// The limit is in seconds, e.g. 300 means 300000 ms. Only tasks currently inside a
				// run are checked. The begin time is read once; 0 means the run has just ended or
				// not yet set it.
				long begin = task.beginTime;
				if (task.isRun && begin > 0 && System.currentTimeMillis() - begin > schConst.getNodeTaskMaxDuration() * 1000L) {
					// Checking for cancellation keeps a future that is already cancelled from
					// being rescheduled again.
					if(!entry.getValue().getFuture().isCancelled()) {
						log.info("task {} rebuild begin.", entry.getKey());
						// 重置定时任务
						entry.getValue().getFuture().cancel(true);
						mvoMap.remove(entry.getKey());
						mvoMap.put(entry.getKey(),
								scheduleService.addTask(executorService, entry.getValue().getTask(),
										entry.getValue().getInitialDelay(), entry.getValue().getPeriod()));
						log.debug("mvoMap={}", scheduleService.getMvoMap());
						log.info("task {} rebuild success.", entry.getKey());
					}
				}
			}
		} catch (Throwable t) {
			log.error("Node health check error.", t);
		}
	}

	/**
	 * 输出所有任务状态
	 */
	private void printTaskStatus() {
		try {
			ConcurrentHashMap<String, MonitorVO> mvoMap = scheduleService.getMvoMap();
			StringBuilder sbd = new StringBuilder();
			sbd.append("output " + mvoMap.size() + " tasks status:\n");
			for (Map.Entry<String, MonitorVO> entry : mvoMap.entrySet()) {
				SchNodeBaseTask task = entry.getValue().getTask();
				sbd.append(task.toString() + "\n");
			}
			log.info(sbd.toString());
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
		}
	}

	/**
	 * 输出当前执行的job与超时的job
	 */
	private void printTimeoutJob() {
		try {
			// 获取执行超时的job
			Scheduler qzScheduler = scheduleService.getQuartzService().getQuartzScheduler();
			List<JobExecutionContext> curExecutingJobs = qzScheduler.getCurrentlyExecutingJobs();
			StringBuilder sb = new StringBuilder("output currently executing jobs:\n");
			// 输出当前执行的job数
			sb.append("executing job count:" + curExecutingJobs.size());
			sb.append("\n");
			List<TriggerInfo> timeoutJobs = new LinkedList<>();
			for (JobExecutionContext jec : curExecutingJobs) {
				Task task = (Task) jec.getJobInstance();
				TriggerInfo triggerInfo = task.getTriggerInfo();
				long duration = triggerInfo.getDuration();
				// 计算是否超时
				if (System.currentTimeMillis() > (task.getSt() + duration * 1000L)) {
					timeoutJobs.add(triggerInfo);
				}
			}
			// 输出超时的job数
			sb.append("timeout job count:" + timeoutJobs.size());
			sb.append("\n");
			if (!timeoutJobs.isEmpty()) {
				sb.append("timeout job info:\n");
			}
			for (TriggerInfo ti : timeoutJobs) {
				sb.append("{");
				sb.append("taskId=");
				sb.append(ti.getTaskInfo().getTaskId());

				sb.append(",taskName=");
				sb.append(ti.getTaskInfo().getTaskName());

				sb.append(",taskClass=");
				sb.append(ti.getTaskInfo().getTaskClass());

				sb.append(",taskStatus=");
				sb.append(ti.getTaskInfo().getStatus());

				sb.append("@taskPlanId=");
				sb.append(ti.getTaskPlanId());

				sb.append(",taskPlanName=");
				sb.append(ti.getTaskPlanName());

				sb.append(",taskPlanCron=");
				sb.append(ti.getCronExpression());

				sb.append(",tenantId=");
				sb.append(ti.getTenants());

				sb.append(",taskType=");
				sb.append(ti.getTaskType());

				sb.append(",taskStatus=");
				sb.append(ti.getStatus());

				sb.append("}\n");
			}
			log.info(sb.toString());
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
		}
	}

	/**
	 * 超时任务处理
	 */
	public void jobTimeoutProcess() {
		HashMap<String, JobThreadMeta> jtMetas = ThreadManager.getInstance().getExecutingThreads();
		if (!jtMetas.isEmpty()) {
			for (Map.Entry<String, JobThreadMeta> en : jtMetas.entrySet()) {
				// Same seconds-to-milliseconds test as for Quartz jobs, using the thread's
				// recorded begin time and duration.
				if (System.currentTimeMillis() > en.getValue().getBeginTime() + en.getValue().getDuration() * 1000L) {
					try {
						// interrupt only requests a stop: the thread ends only if the job responds
						// to interruption, and this method leaves the entry in the map.
						en.getValue().getJobThread().interrupt();

						log.info("interrupt timeout job thread [ {} ] success.",en.getKey());
					} catch (Throwable t) {
						log.error(t.getMessage(),t);
					}
				}
			}
		}
	}
}
