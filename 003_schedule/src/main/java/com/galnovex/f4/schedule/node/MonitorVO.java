/*
 * Records how one node timer task was scheduled: the future returned by the executor, its start
 * time, initial delay and period, and the task it runs. The tests cancel the future to stop a
 * timer, and call getTask().run() to drive the task by hand.
 */
package com.galnovex.f4.schedule.node;

import java.util.concurrent.ScheduledFuture;

/**
 * 节点定时任务的调度信息
 */
public class MonitorVO {

	/**
	 * Cancelling this future stops further runs; an overrunning task gets a new MonitorVO with a
	 * new future and the same task.
	 */
	private ScheduledFuture<?> future;

	private long startTime;

	private long initialDelay;

	private long period;

	private SchNodeBaseTask task;

	public ScheduledFuture<?> getFuture() {
		return future;
	}

	public void setFuture(ScheduledFuture<?> future) {
		this.future = future;
	}

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getInitialDelay() {
		return initialDelay;
	}

	public void setInitialDelay(long initialDelay) {
		this.initialDelay = initialDelay;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public SchNodeBaseTask getTask() {
		return task;
	}

	public void setTask(SchNodeBaseTask task) {
		this.task = task;
	}

	@Override
	public String toString() {
		return "MonitorVO [startTime=" + startTime + ", initialDelay=" + initialDelay + ", period=" + period + ", task=" + task + "]";
	}
}
