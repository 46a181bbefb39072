/*
 * Base Quartz job whose final execute wraps the subclass's execute() in a fixed sequence. First,
 * beforeExec records the context and start time and registers the running thread. Next, the tenant
 * is set when the database service is in tenant mode. Last, afterExec writes EXECUTE_RESULT and
 * ERROR_MSG into the merged job data map, unregisters the thread and clears its state. Subclasses
 * reach the Spring context and TriggerInfo only through that map, so these lookups work only while
 * the context field is set.
 */
package com.galnovex.f4.schedule.task;

import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.task.threads.mng.JobThreadMeta;
import com.galnovex.f4.schedule.task.threads.mng.ThreadManager;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.common.balancer.utils.NodeUtil;

import java.util.concurrent.atomic.AtomicLong;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * 定时任务抽象类：子类实现业务逻辑<br/>
 * 
 * 
 */
public abstract class Task implements Job {

	/**
	 * Shared by all subclasses, so their log lines appear under one logger name.
	 */
	protected static final Logger log = LoggerFactory
			.getLogger("f4.schedule.quartz.job");

	/**********************************************
	 * ATTRIBUTE
	 ****************************************************************/
	/**
	 * 驻留线程统计
	 */
	private static final AtomicLong counter = new AtomicLong();
	/**
	 * quartz-job-context
	 */
	private JobExecutionContext jobCtx;
	/**
	 * start-time: milliseconds
	 */
	private long st;

	/**
	 * @Autowired 提升为抽象类基类属性： 目的是自定义JobFactory工厂类中声明变量得到注入
	 */
	@Autowired
	protected SchConstant schConstant;

	/**
	 * 得驻留线程统计
	 */
	public static long getCounter() {
		// Number of runs now between beforeExec and afterExec in this JVM, counting only
		// subclasses that keep the base hooks.
		return Task.counter.get();
	}

	/**
	 * 定时任务实现方法
	 * @throws Exception 
	 */
	abstract public void execute() throws Exception;

	/**
	 * 执行回调
	 */
	@Override
	public final void execute(JobExecutionContext jobCtx)
			throws JobExecutionException {
		// Any Throwable from the hooks, tenant setup or execute() is logged and passed to
		// afterExec instead of being rethrown to Quartz.
		try {
			// --子类前置扩展
			this.beforeExec(jobCtx);
	        DBServiceImpl dbService = this.getAppCtx().getBean(DBServiceImpl.class);
	 		if (dbService.isTenantMode()){
	 	        // Group-level tasks carry the schema name as their tenant and run with no tenant
	 	        // put.
	 	        String tid = jobCtx.getMergedJobDataMap().getString("TASK_TENANT_ID");
	 	        //判断集团级作业不能设置租户号（全局级）
	 	        if (tid!=null&&!tid.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)) {
					dbService.putTenant(tid);
				}
	 		}
			// --调用子类方法：被子类实现
			this.execute();
			// --子类后置扩展：
			this.afterExec(jobCtx, null);
		} catch (Throwable t) {
			log.error(t.getMessage(),t);
			this.afterExec(jobCtx, t);
		}
	}

	/**
	 * 执行前置扩展<br/>
	 */
	protected void beforeExec(JobExecutionContext jobCtx) {
		//--日志
		log.info("ExecTask: {}@{} start... ", this.getClass().getSimpleName(),
				Integer.toHexString(this.hashCode()));
		// --记录开始时间
		this.jobCtx = jobCtx;
		st = System.currentTimeMillis();
		// --注册执行线程
		registerJobThread();
		counter.incrementAndGet();
	}

	protected void registerJobThread() {
		// --注册执行线程
		Thread ct = Thread.currentThread();
		// Reads st and TriggerInfo, so context and start time must already be set. The key is
		// thread name plus id, which unregisterJobThread rebuilds, so both must run on the worker
		// thread.
		JobThreadMeta jtMeta = new JobThreadMeta();
		jtMeta.setBeginTime(st);
		jtMeta.setDuration(this.getTriggerInfo().getDuration());
		jtMeta.setJobThread(ct);
		// 注册到线程管理器中
		ThreadManager.getInstance().register(
				ct.getName() + "@" + ct.getId(), jtMeta);
		log.info("Register jobThread {} success.", jtMeta);
	}

	/**
	 * 执行后置扩展<br/>
	 */
	protected void afterExec(JobExecutionContext jobCtx, Throwable t) {
		// --注销执行线程
		unregisterJobThread();
		// --结果记录
		jobCtx.getMergedJobDataMap().put("EXECUTE_RESULT", (t == null));
		if (t != null) {
			jobCtx.getMergedJobDataMap().put("ERROR_MSG",
					NodeUtil.getErrorStack(t, this.schConstant.getErrorStackLen()));
		}
		// Duration is computed before st is reset below.
		log.info("ExecTask: {}@{} {} duration:{}. ", this.getClass()
				.getSimpleName(), Integer.toHexString(this.hashCode()),
				(t == null), (System.currentTimeMillis() - st));
		// --释放资源
		this.jobCtx = null;
		st = 0;
		// Pairs with the increment in beforeExec.
		counter.decrementAndGet();
	}

	protected void unregisterJobThread() {
		// 任务完成后立即去除任务
		Thread ct = Thread.currentThread();
		JobThreadMeta jtMeta = ThreadManager.getInstance().delete(
				ct.getName() + "@" + ct.getId());
		log.info("Unregister jobThread {} sucess.", jtMeta);
	}


	/*******************************************************************************
	 * /* 从QUARTZ的JobDataMap中，获取framework注入的参数 /*
	 ******************************************************************************/
	/**
	 * 得ApplicationContext<br/>
	 */
	public ApplicationContext getAppCtx() {
		// Throws NullPointerException before beforeExec or after afterExec, while jobCtx is null.
		return (ApplicationContext) jobCtx.getMergedJobDataMap().get(
				"SPRING_APP_CTX");
	}

	/**
	 * 得TriggerInfo<br/>
	 */
	public TriggerInfo getTriggerInfo() {
		return (TriggerInfo) jobCtx.getMergedJobDataMap().get("TriggerInfo");
	}

	/**
	 * @return the jobCtx
	 */
	public JobExecutionContext getJobCtx() {
		return jobCtx;
	}

	/**
	 * @param jobCtx
	 *            the jobCtx to set
	 */
	public void setJobCtx(JobExecutionContext jobCtx) {
		// SingletonTask sets context and start time through these setters, since the fields are
		// private.
		this.jobCtx = jobCtx;
	}

	/**
	 * @return the st
	 */
	public long getSt() {
		return st;
	}

	/**
	 * @param st
	 *            the st to set
	 */
	public void setSt(long st) {
		this.st = st;
	}

	

}
