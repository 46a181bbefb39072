/*
 * Builds and owns the balancer's scheduler. The constructor pulls the Balancer and DBService beans
 * from the Spring context. start schedules heartbeat, balance and cleanup every heartbeat seconds,
 * with first delays of 5, 10 and 15 seconds, then the health check every 5 seconds from 20
 * seconds. taskHolder maps each task to its future and is shared with HealthCheckTask, which swaps
 * in new futures when it restarts a task.
 */
package com.galnovex.f4.common.balancer.task;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.context.ApplicationContext;

public class TaskMng
{
   private ApplicationContext appCtx;
   private BalancerImpl balancer;
   private ScheduledThreadPoolExecutor executor;
   private Map<BaseTask,ScheduledFuture> taskHolder = new HashMap<BaseTask,ScheduledFuture>();
   private DBServiceImpl dbService;
   
   
   public TaskMng(ApplicationContext appCtx)
   {
	   this.appCtx = appCtx; 
	   balancer = (BalancerImpl)appCtx.getBean(Balancer.class);
	   dbService = (DBServiceImpl)appCtx.getBean(DBService.class);
   }
   
   /**
    * synchronized plus the null check make repeated calls no-ops, so tasks are scheduled once;
    * after stop the executor is still non-null, so start does not schedule again.
    */
   public synchronized void start()
   {
	   if(this.executor != null)return ;
	   
	   // Core size 5: each of the four tasks has a thread of its own, so a hung task blocks neither
	   // the others nor the health check that restarts it.
	   executor = new ScheduledThreadPoolExecutor(5,new ThreadFactory(){
		   private AtomicInteger seq = new AtomicInteger(0);
		   
			@Override
			public Thread newThread(Runnable runnable) 
			{
				// Threads are named F4-LB-0, F4-LB-1 and so on from the shared counter.
				return new Thread(runnable,"F4-LB-"+seq.getAndIncrement());
			}
	   });
	   executor.setMaximumPoolSize(5);
	   executor.setKeepAliveTime(120, TimeUnit.SECONDS);
	   
	   //心跳,初始化延迟5秒
	   BaseTask task = new HeartBeatTask(balancer,dbService);
	   ScheduledFuture sf = executor.scheduleAtFixedRate(task, 5, balancer.getHeartbeat(), TimeUnit.SECONDS);
	   taskHolder.put(task, sf);
	   
	   //平衡任务，初始化延迟10秒
	   task = new BalanceTask(balancer,dbService);
	   sf = executor.scheduleAtFixedRate(task, 10, balancer.getHeartbeat(), TimeUnit.SECONDS);
	   taskHolder.put(task, sf);
	   
	   //清理数据，初始化延迟15秒
	   task = new CleanDataTask(balancer,dbService);
	   sf = executor.scheduleAtFixedRate(task, 15, balancer.getHeartbeat(), TimeUnit.SECONDS);
	   taskHolder.put(task, sf);
	   
	   //任务健康检查，初始化延迟20秒，每5秒执行一次
	   task = new HealthCheckTask(balancer.getHeartbeat(),executor,taskHolder);
	   sf = executor.scheduleAtFixedRate(task, 20, 5, TimeUnit.SECONDS);
	   taskHolder.put(task, sf);
	   
   }
   
   public void stop()
   {
	   // shutdownNow interrupts running tasks and drops pending schedules; before start the
	   // executor is null and nothing happens.
	   if(executor != null)
		   executor.shutdownNow();
   }

}
