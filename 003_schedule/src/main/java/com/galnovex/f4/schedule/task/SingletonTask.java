/*
 * Runs a job on one node at a time by taking a distributed lock in beforeExec and releasing it in
 * afterExec. Both methods replace the Task hooks without calling them, so these runs leave the
 * shared counter untouched. The subclass chooses the lock key. The lock uses Redis when the
 * schedule service has a Redis client or factory, and the database otherwise.
 */
package com.galnovex.f4.schedule.task;

import com.galnovex.f4.schedule.ITaskLock;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.task.locks.TaskLockByDB;
import com.galnovex.f4.schedule.task.locks.TaskLockByRedis;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.common.balancer.utils.NodeUtil;

import org.quartz.JobExecutionContext;
import org.springframework.context.ApplicationContext;

/**
 * 单节点执行的Task抽象类
 * 应用于仅需单点执行的定时任务。<br/>
 * 
 * 执行步骤：
 * （1）获取分布式锁：redis方式或数据库方式
 * （2）调用子类方法
 * （3）释放分布式锁
 * 
 */
public abstract class SingletonTask extends Task {

	protected ITaskLock tLock = null;
	protected String singletonTaskId;
	/**
	 * Stays false when lock() refuses or fails, so afterExec never releases a lock held by another
	 * run.
	 */
	private boolean isLock = false;//为true后才执行unlock

	/**
	 * Runs returning the same id share one lock and exclude each other.
	 */
	protected abstract String getSingletonTaskId(TriggerInfo triggerInfo);

	@Override
	protected void beforeExec(JobExecutionContext jobCtx) {
		// --日志
		log.info("ExecSingletonTask: {}@{} start... ",
				this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()));
		// --记录开始时间：因为需要前置完成数据库资源处理(获取分布式锁)
		setJobCtx(jobCtx);
		// Context and start time must be set first, because registerJobThread and getTriggerInfo
		// read them.
		setSt(System.currentTimeMillis());
		// --注册执行线程
		registerJobThread();
		TriggerInfo triggerInfo = getTriggerInfo();
		
		//获取TaskLock计算使用参数
		//--过期时间：duration字段值(单位：秒)
		long expiry = (triggerInfo.getDuration() == null)?300000:(triggerInfo.getDuration()*1000l);
		//--租户ID
		String tenantId = triggerInfo.getTenants();
		//--SingletonTaskID: define by sub-class
		//--tLock: 工厂模式产生
		//--isLock：表示是否锁住
		singletonTaskId = getSingletonTaskId(triggerInfo);
		// Expiry is in milliseconds: a duration of 60 seconds gives 60000, and a null duration
		// gives 300000, the same as 300 seconds.
		tLock = this.getTaskLock(singletonTaskId, expiry, tenantId);
		try {
			isLock = tLock.lock();
			// A refused lock and an error from lock() both leave as ScheduleException, which
			// Task.execute passes on to afterExec.
			if(!isLock) {
				//--抛出异常，Task执行结束
				throw new ScheduleException("Singleton Task " + triggerInfo.getTaskPlanId() + " can't execute,because the task is executing.");
			}
		} catch(Exception e) {
			//--抛出异常(非定时任务本身抛出的异常)
			throw new ScheduleException("get task lock error,cause:"+e.getMessage(), e);
		}
	}

	@Override
	protected void afterExec(JobExecutionContext jobCtx, Throwable t) {
		// --结果记录
		jobCtx.getMergedJobDataMap().put("EXECUTE_RESULT", (t == null));
		// --注销执行线程
		unregisterJobThread();
		if (t != null) {
			jobCtx.getMergedJobDataMap().put("ERROR_MSG",
					NodeUtil.getErrorStack(t, this.schConstant.getErrorStackLen()));
		}
		log.info("ExecSingletonTask: {}@{} {} duration:{}. ",
				this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()), (t == null),
				(System.currentTimeMillis() - getSt()));
		// Unlock follows the log line, which still needs the start time that is cleared below.
		try {
			if(tLock != null && isLock) {
				tLock.unlock();
			}
		} catch (Exception e) {
			//--抛出异常(非定时任务本身抛出的异常)
			throw new ScheduleException("task lock unlock error,cause:"+e.getMessage(), e);
		}
		// --释放资源
		setJobCtx(null);
		setSt(0l);
	}
	
	/**
	 * 工厂模式获取实例：需要根据实际获取情况
	 * @param singletonTaskId 单点作业ID
	 * @param expiry 过期时间
	 * @param tenantId 租户ID
	 * @return
	 */
	private ITaskLock getTaskLock(String singletonTaskId, long expiry,
			String tenantId) {
		ApplicationContext appCtx = this.getAppCtx();
		ScheduleServiceImpl schService = (ScheduleServiceImpl) appCtx.getBean("scheduleService");
		// Either a Redisson client or a Redis factory selects the Redis lock; the result is also
		// stored in tLock.
		if(schService.getRedissonClient() == null && schService.getRedisFactory() == null) {
			//默认方式：数据库
			this.tLock = new TaskLockByDB(appCtx, singletonTaskId, expiry, tenantId);
		} else {
			this.tLock = new TaskLockByRedis(appCtx, singletonTaskId, expiry, tenantId);
		}
		return this.tLock;
	} 

}
