/*
 * Base for the scheduled balancer tasks. run wraps the subclass's execute between beforeRun and
 * afterRun. These log start and end, hold isRun and beginTime while executing, and count runs.
 * HealthCheckTask reads isRun and beginTime to spot stuck tasks, and toString reports the current
 * duration.
 */
package com.galnovex.f4.common.balancer.task;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTask implements Runnable {
	protected static Logger log = LoggerFactory.getLogger(BaseTask.class.getName());
	protected boolean isRun = false;
	protected long beginTime = 0l;
	protected long runCount = 0l;
	
	protected void beforeRun(){
		log.info("=====>> {}@{} start...", getTaskName(),Integer.toHexString(hashCode()));
		isRun = true;
		beginTime = System.currentTimeMillis();
		runCount++;
	}
	
	protected void afterRun(Throwable t){
		if(t != null)
			log.error(t.getMessage(),t);
		
		log.info("<<===== {}@{} exec {}. duration:{}",new Object[]{getTaskName(),Integer.toHexString(hashCode()),t==null?"success":"failed",(System.currentTimeMillis()-beginTime)});
		isRun = false;
		beginTime = 0l;
	}
	
	@Override
	public void run() 
	{
		// Any Throwable from execute is caught and handed to afterRun, so it never reaches the
		// executor, where an escaping exception would stop scheduleAtFixedRate from running the
		// task again.
		try{
			beforeRun();
			execute();
			afterRun(null);
		}
		catch(Throwable error)
		{
			afterRun(error);
		}
	}
	public abstract void execute();
	
	public String getTaskName(){
		return this.getClass().getSimpleName();
	}
	
	@Override
	public String toString()
	{
		StringBuilder sbd = new StringBuilder();
		sbd.append(getTaskName() + "@" + Integer.toHexString(hashCode()) + " {");
		sbd.append("isRun:"+isRun+", ");
		sbd.append("runCount:"+runCount+", ");
		sbd.append("duration:"+(isRun ? (System.currentTimeMillis()-beginTime):0)+" }");
		return sbd.toString();
	}

}
