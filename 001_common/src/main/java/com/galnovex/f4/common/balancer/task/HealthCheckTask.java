/*
 * Watches the tasks in the shared taskHolder map. Each run finds any task still inside execute for
 * more than heartbeat seconds. It cancels that task's future with interruption and schedules the
 * same task object again every heartbeat seconds after 5 seconds, replacing the map entry. Once
 * every 60 seconds it also logs each task's status.
 */
package com.galnovex.f4.common.balancer.task;

import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("rawtypes")
public class HealthCheckTask extends BaseTask {
	private ScheduledThreadPoolExecutor executor;
	private Map<BaseTask,ScheduledFuture> taskHolder;
	private int heartbeat ;
	private long lastPrint = System.currentTimeMillis();
	public HealthCheckTask(int heartbeat,ScheduledThreadPoolExecutor executor,
			Map<BaseTask,ScheduledFuture> taskHolder)
	{
		this.executor = executor;
		this.taskHolder = taskHolder;
		this.heartbeat = heartbeat;
	}
	
	@Override
	public void execute() 
	{
		printStatus();
		long duration = 0;
		for(BaseTask task : taskHolder.keySet())
		{
			// Skips idle tasks and itself, since its own isRun is true while this loop runs.
			if(!task.isRun || (task instanceof HealthCheckTask))
				continue;
			
			// Elapsed whole seconds since beforeRun: with heartbeat 10, a task that started 12500
			// ms ago gives 12 > 10 and is restarted.
			duration = (System.currentTimeMillis() - task.beginTime)/1000;
			if(duration > heartbeat)
			{
				try
				{
					log.warn("{} duration {}s : {}",new Object[]{task.getTaskName(),duration,task.toString()});
					taskHolder.get(task).cancel(true);
					ScheduledFuture sf = executor.scheduleAtFixedRate(task, 5, heartbeat, TimeUnit.SECONDS);
					// put on an existing key only replaces the value, so iterating over keySet can
					// continue.
					taskHolder.put(task, sf);
					log.info("task {} recreated success!",task.getTaskName());
				}
				catch(Throwable t)
				{
					log.error("task {} recreated failed!",task.getTaskName());
					log.error(t.getMessage(),t);
				}
			}
		}
	}
	
	private void printStatus(){
		//每60秒，打印一次状态
		if(System.currentTimeMillis()-lastPrint < 60000)
			return;
		
		lastPrint = System.currentTimeMillis();
		StringBuilder sbd = new StringBuilder("F4 Load balance task status : \n");
		for(BaseTask task : taskHolder.keySet())
		{
			sbd.append(task.toString()+"\n");
		}
		
		log.info(sbd.toString());
	}

}
