/*
 * Wraps each run of a periodic node task with bookkeeping: run calls beforeRun, the subclass's
 * execute, then afterRun, and catches every Throwable so a failure is only logged and never
 * escapes run. isRun and beginTime are volatile because the health checker reads them from another
 * thread to find runs that last too long.
 */
package com.galnovex.f4.schedule.node;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 调度引擎节点管理定时任务基类
 */
public abstract class SchNodeBaseTask implements Runnable {

	protected static Logger log = LoggerFactory.getLogger("f4.schedule.node.task");

	protected volatile boolean isRun = false;
	protected volatile long beginTime = 0l;
	protected long runCount = 0l;
	protected long duration = 0l;

	public SchNodeBaseTask() {
	}

	protected void beforeRun() {
		log.info("--->> {}@{} start...",this.getTaskName(),Integer.toHexString(this.hashCode()));
		isRun = true;
		beginTime = System.currentTimeMillis();
		runCount++;
	}

	protected void afterRun(Throwable t) {
		if(t != null){
			log.error(t.getMessage(),t);
		}
		duration = System.currentTimeMillis() - beginTime;
		log.info("<<--- {}@{} exec {}. duration:{}",this.getTaskName(),Integer.toHexString(this.hashCode()),t==null?"success":"failed",duration);
		isRun = false;
		// Zeroing beginTime after clearing isRun lets readers treat 0 as no run in progress.
		beginTime = 0l;
	}

	public void run() {
		try {
			this.beforeRun();
			execute();
			this.afterRun(null);
		} catch (Throwable t) {
			this.afterRun(t);
		}
	}

	public abstract void execute();

	public abstract String getTaskName();

	@Override
	public String toString() {

		StringBuilder sbd = new StringBuilder();
		sbd.append(this.getTaskName() + "@" + Integer.toHexString(this.hashCode()) + " {");
		sbd.append("isRun:"+isRun+", ");
		sbd.append("runCount:"+runCount+", ");
		// While running, duration is overwritten with the elapsed time so far; when idle the
		// output shows 0, not the last run's duration.
		sbd.append("duration:"+(isRun?(duration=System.currentTimeMillis()-beginTime):0l)+" }");
		return sbd.toString();
	}
}
