/*
 * Holds what is known about one job while it runs: when it began, its duration, and the Thread
 * running it, so that whoever holds this object can reach that thread. toString prints all three.
 */
package com.galnovex.f4.schedule.task.threads.mng;

/**
 * 执行中的任务线程信息
 */
public class JobThreadMeta {

	private long beginTime;

	/**
	 * 执行时长(秒)
	 */
	private long duration;

	private Thread jobThread;

	public long getBeginTime() {
		return beginTime;
	}

	public void setBeginTime(long beginTime) {
		this.beginTime = beginTime;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public Thread getJobThread() {
		return jobThread;
	}

	public void setJobThread(Thread jobThread) {
		this.jobThread = jobThread;
	}

	@Override
	public String toString() {
		return "JobThreadMeta [beginTime=" + beginTime + ", duration=" + duration + ", jobThread=" + jobThread + "]";
	}
}
