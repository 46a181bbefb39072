/*
 * Wraps one in-memory Quartz scheduler and keeps the F4_TRIGGER_TASK table in step with it. The
 * constructor only gathers collaborators from the Spring context, and quartzScheduler stays null
 * until init runs. So init must come first: before it, addTrigger returns silently while pause,
 * resume and delete throw. Adding builds a Quartz job and trigger from a TriggerInfo and stores
 * that TriggerInfo in the trigger's data map. Deleting removes the Quartz job first and then, only
 * if Quartz reports success, soft-deletes the matching table rows in a transaction. Tenant
 * operations treat the trigger group as the tenant id and only work in multi-tenant mode.
 */
package com.galnovex.f4.schedule.task;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.db.ParameterPreparedStatementSetter;
import com.galnovex.f4.schedule.db.SchJdbc;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.task.listener.F4JobListener;
import com.galnovex.f4.schedule.task.listener.F4TriggerListener;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.schedule.utils.LogUtil;
import com.galnovex.f4.schedule.utils.QuartzUtil;
import com.galnovex.f4.schedule.utils.StringUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quartz.CronScheduleBuilder;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.JobListener;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.Trigger;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.TriggerListener;
import org.quartz.impl.DirectSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.simpl.RAMJobStore;
import org.quartz.simpl.SimpleThreadPool;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * Callers go through the public methods, which all read the shared quartzScheduler field; the
 * private methods at the end do the database side of deletes.
 */
public class QuartzService {
	private static final Logger log = LogUtil.getLogger("QuartzService");

	/**
	 * 监听器<br>
	 */
	private JobListener jobListener = new F4JobListener();
	/**
	 * Built in the constructor because it needs the application context; it is registered with the
	 * scheduler alongside jobListener during init.
	 */
	private TriggerListener triggerListener;

	/**
	 * Used by the three private update methods, each of which begins a transaction, opens a
	 * connection, ends the transaction and calls clean in a finally block.
	 */
	private DBServiceImpl dbService;

	/**
	 * Supplies thread count and prefix, the optional task wrapper class, the multi-tenant flag,
	 * the transaction timeout and the JDBC batch size.
	 */
	private SchConstant schConstant ;

	/**
	 * quartz scheduler
	 */
	public Scheduler quartzScheduler;

	/**
	 * Installed on the scheduler in init so that Quartz creates job instances through it rather
	 * than through its default factory.
	 */
	private SchQuartzJobFactory schQuartzJobFactory;
	
	/**
	 * All three beans must exist in the context, since getBean throws when a bean is missing;
	 * nothing is started here.
	 */
	public QuartzService(ApplicationContext appCtx) {
		triggerListener = new F4TriggerListener(appCtx);
		dbService = appCtx.getBean(DBServiceImpl.class);
		schConstant = appCtx.getBean(SchConstant.class);
		schQuartzJobFactory = appCtx.getBean(SchQuartzJobFactory.class);
	}
	
	/**
	 * Returns null until init has run.
	 */
	public Scheduler getQuartzScheduler(){
		return quartzScheduler;
	}
	
	/** 初始化 */
	public void init(){
		log.info("quartz scheduler init begin.");
		try {
			// DirectSchedulerFactory is a process-wide singleton, so the scheduler read back below
			// is the one created on the next lines.
			DirectSchedulerFactory dsf = DirectSchedulerFactory.getInstance();
			SimpleThreadPool threadPool = new SimpleThreadPool(schConstant.getMaxThreads(), Thread.NORM_PRIORITY);
			threadPool.setInstanceName(schConstant.getThreadPrefix());
			// RAMJobStore keeps jobs and triggers only in memory, so none of them outlive the JVM;
			// the thread pool size caps how many jobs run at once.
			dsf.createScheduler(threadPool, new RAMJobStore());
			// The job factory is set before start so that even the first firing builds its job
			// through it.
			dsf.getScheduler().setJobFactory(schQuartzJobFactory);
			quartzScheduler = dsf.getScheduler();
			// Listeners added without a matcher apply to every job and trigger in this scheduler.
			quartzScheduler.getListenerManager().addJobListener(jobListener);
			quartzScheduler.getListenerManager().addTriggerListener(triggerListener);
			quartzScheduler.start();
			log.info("quartz scheduler init end.");
		} catch (SchedulerException e) {
			log.error("init scheduler error.", e);
			throw new ScheduleException(new StringBuilder("quartz service init error,cause: ").append(e.getMessage()).toString(), e.getCause());
		}
	}
	
	/**
	 * 添加Trigger
	 * 
	 * @param triggerInfo
	 */
	public void addTrigger(TriggerInfo triggerInfo) {
		try {
			// Unlike the pause, resume and delete methods, adding to a missing or stopped
			// scheduler is ignored rather than reported.
			if (quartzScheduler == null || quartzScheduler.isShutdown()) {
				return;
			}
			//通过taskWrapper统一控制
			String taskWrapper = schConstant.getTaskWrapper();
			String taskClz = null;
			if (!StringUtil.isNullOrEmpty(taskWrapper)) {
				log.info("task wrapper is {}.", taskWrapper);
				taskClz = taskWrapper;
			} else {
				taskClz = triggerInfo.getTaskInfo().getTaskClass();
			}

			// classForTask throws ScheduleException for an unknown class name; the catch below
			// wraps that exception again.
			Class clz = classForTask(taskClz);
			if (clz == null) {
				throw new ScheduleException(new StringBuilder("calss ").append(triggerInfo.getTaskInfo().getTaskClass()).append(" not found or Instantiation or Illegal Access error.").toString());
			}
			// The job key is built from the TriggerInfo alone, while the trigger key also depends
			// on the multi-tenant flag.
			JobDetail job = JobBuilder.newJob(clz).withIdentity(QuartzUtil.getJobKey(triggerInfo))
					.build();
			Trigger trigger = null;
			// Only taskType 0 combined with isRun 0 gives a one-shot trigger; for example,
			// taskType 0 with isRun 1 falls through to the cron branch. A repeat count of 0 means
			// the one-hour interval is never used. Ignoring misfires lets a start date already in
			// the past fire as soon as possible. A null start date means start now.
			if (triggerInfo.getTaskType().intValue() == 0 && triggerInfo.getIsRun().intValue() == 0) {
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(
								QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant()))
						.withSchedule(
								SimpleScheduleBuilder.simpleSchedule()
										.withRepeatCount(0).withIntervalInHours(1)
										.withMisfireHandlingInstructionIgnoreMisfires())
						.startAt( (triggerInfo.getStartDate()==null?new Date():triggerInfo.getStartDate())).build();
				log.debug("add once task : {}.", triggerInfo.toString());
			} else {
				log.debug("add task : {}.", triggerInfo.toString());
				trigger = TriggerBuilder
						.newTrigger()
						.withIdentity(QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant()))
						.withSchedule(CronScheduleBuilder.cronSchedule(triggerInfo.getCronExpression())).build();
			}
			// Keeps the whole TriggerInfo under the key "TriggerInfo" so that code handed the
			// trigger at fire time can read it back from the trigger's data map.
			trigger.getJobDataMap().put("TriggerInfo", triggerInfo);
			// Quartz rejects a job or trigger key that already exists, so repeated adds must go
			// through addTriggers, which checks first.
			quartzScheduler.scheduleJob(job, trigger);

			log.info("add trigger {}-{} with task {}-{} success.", triggerInfo.getTaskPlanId(), triggerInfo.getTaskPlanName(),
					triggerInfo.getTaskInfo().getTaskId(), triggerInfo.getTaskInfo().getTaskClass());
		} catch (Throwable e) {
			log.error("add trigger error.", e);
			throw new ScheduleException("add trigger error.", e);
		}
	}
	
	/**
	 * Map keys are ignored. Entries whose trigger key already exists are skipped. A failure on one
	 * entry is logged and swallowed, so the remaining entries are still attempted.
	 */
	public void addTriggers(Map<String, TriggerInfo> addTriggerMap) {
		for(Map.Entry<String, TriggerInfo> entry:addTriggerMap.entrySet()) {
			TriggerInfo ti = entry.getValue();
			try {
				if(!quartzScheduler.checkExists(QuartzUtil.getTriggerKey(ti, schConstant.isMultiTenant()))) {
					addTrigger( ti );
				}
			} catch (Throwable e) {
				log.error("add Triggers error.",e);
			}

		}
	}
	
	/**
	 * 暂停一个trigger
	 * 
	 * @param triggerInfo
	 */
	public void pauseTrigger(TriggerInfo triggerInfo) {
		// A trigger that is missing is an error here, and the catch below wraps that
		// ScheduleException a second time, so its message gets the outer prefix too.
		try{
			if(quartzScheduler == null || quartzScheduler.isShutdown() ){
				throw new ScheduleException("pause Trigger error,cause:quartz scheduler is null or shutdown.");
			}
			TriggerKey triggerKey = QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant());
			Trigger trigger = quartzScheduler.getTrigger(triggerKey);
			String tk = new StringBuilder(triggerKey.getName()).append("@").append(triggerKey.getGroup()).toString();
			if(trigger == null){
				throw new ScheduleException(new StringBuilder("pause Trigger {").append(tk).append("} error.cause:trigger {").append(tk).append("} not found.").toString());
			}
			quartzScheduler.pauseTrigger(triggerKey);
			log.info("pause trigger {}@{} success.", triggerKey.getName(), triggerKey.getGroup());
		}
		catch(Throwable e){
			// The trigger key is rebuilt in the catch because the one from the try block is out of
			// scope here.
			log.error("pause trigger {} error.", QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant()).toString(), e);
			throw new ScheduleException(new StringBuilder("pause trigger error,cause:").append(e.getMessage()).toString(), e);
		}
		
	}
	
	/**
	 * Resume(un-pause) a Trigger
	 * 
	 * @param triggerInfo
	 */
	public void resumeTrigger(TriggerInfo triggerInfo) {
		// Same checks as pauseTrigger: a missing scheduler or trigger raises ScheduleException,
		// and the catch wraps it again.
		try{
			if(quartzScheduler == null || quartzScheduler.isShutdown() ){
				throw new ScheduleException("resume Trigger error,cause:quartz scheduler is null or shutdown.");
			}
			TriggerKey triggerKey = QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant());
			String tk =  new StringBuilder(triggerKey.getName()).append("@").append(triggerKey.getGroup()).toString();
			Trigger trigger = quartzScheduler.getTrigger(triggerKey);
			if(trigger == null){
				throw new ScheduleException(new StringBuilder("resume Trigger {").append(tk).append("} error.cause:trigger {").append(tk).append("} not found.").toString());
			}
			
			quartzScheduler.resumeTrigger(triggerKey);
			log.info("Resume (un-pause) the Trigger {}@{} success.", triggerKey.getName(), triggerKey.getGroup());
		}
		catch(Throwable e){
			log.error("Resume (un-pause) the trigger {} error.", QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant()), e);
			throw new ScheduleException(new StringBuilder("Resume (un-pause) trigger error,cause:").append(e.getMessage()).toString(), e);
		}
		
	}
	
	/**
	 * Remove the  trigger from the quartz
	 * 
	 * @param triggermap
	 */
	public void delTriggersFromQuartz(Map<String,TriggerInfo> triggermap) {
		// Removes only the Quartz side and leaves the table untouched; the elapsed time is logged
		// in nanoseconds.
		long begin = System.nanoTime();
		try{
			if(quartzScheduler == null || quartzScheduler.isShutdown() ){
				throw new ScheduleException("del triggers error,cause:quartz scheduler is null or shutdown.");
			}
			//quartz delete
			for(Map.Entry<String, TriggerInfo> entry : triggermap.entrySet()){

				TriggerKey triggerKey =  QuartzUtil.getTriggerKey(entry.getValue(), schConstant.isMultiTenant());
				// Deleting the job also removes its triggers in Quartz. A false result, meaning no
				// such job existed, is only logged, and the loop goes on.
				boolean ret = quartzScheduler.deleteJob(QuartzUtil.getJobKey(entry.getValue()));

				log.info("delete trigger {}@{} {}.",triggerKey.getName(), triggerKey.getGroup(), ret ? "success" : "fail");
			}
			log.info("del {} tasks,耗时={}.", triggermap.size(),(System.nanoTime()-begin) );
		}catch(SchedulerException e){
			log.error("delete Triggers From Quartz error.", e);
			throw new ScheduleException(new StringBuilder("del triggers From Quartz error,cause:").append(e.getMessage()).toString(), e);
		}catch(Throwable e){
			log.error("delete Triggers From Quartz error.", e);
			throw new ScheduleException(new StringBuilder("del triggers From Quartz error,cause:").append(e.getMessage()).toString(), e);
		}
	}

	
	/**
	 * 删除一个Trigger
	 * 
	 * @param triggerInfo
	 */
	public void delTrigger(TriggerInfo triggerInfo) {
		// A missing trigger only logs a warning. Only SchedulerException is wrapped here;
		// ScheduleException and SchDaoException from the database step reach the caller unchanged.
		try {
			if (quartzScheduler == null || quartzScheduler.isShutdown()) {
				throw new ScheduleException("del triggers error,cause:quartz scheduler is null or shutdown.");
			}
			TriggerKey triggerKey = QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant());
			Trigger trigger = quartzScheduler.getTrigger(triggerKey);
			if (trigger == null) {
				String tk = new StringBuilder(triggerKey.getName()).append("@").append(triggerKey.getGroup()).toString(); 
				log.warn("trigger {} not found.", tk);
			}else{
				boolean ret = quartzScheduler.deleteJob(QuartzUtil.getJobKey(triggerInfo));
				log.info("delete from quartz: delete trigger {}@{} {}.",triggerKey.getName(), triggerKey.getGroup(), ret ? "success" : "fail");
				
				// The table row is soft-deleted only when Quartz actually removed the job, so a
				// failed Quartz delete leaves the row active.
				if(ret){
					delTriggerInfo(triggerInfo);
					log.info("delete from schedule.db: delete trigger {} success.", triggerInfo.getTaskPlanId());
				}
			}
			
		} catch ( SchedulerException e) {
			log.error("delete trigger error.", e);
			throw new ScheduleException(new StringBuilder("del triggers error,cause:").append(e.getMessage()).toString(), e);
		}
	}

	public void delTriggers(List<TriggerInfo> triggerList) {
		try {
			if (quartzScheduler == null || quartzScheduler.isShutdown()) {
				throw new ScheduleException("del triggers error,cause:quartz scheduler null or shutdown.");
			}

			// flag holds only the result of the last deleteJob call; an empty list leaves it
			// false, so nothing is written to the table.
			boolean flag = false;
			for(TriggerInfo triggerInfo : triggerList) {
				TriggerKey triggerKey = QuartzUtil.getTriggerKey(triggerInfo,schConstant.isMultiTenant());
				Trigger trigger = quartzScheduler.getTrigger(triggerKey);
				// Throwing partway through the list leaves the jobs already deleted removed from
				// Quartz without any table update.
				if (trigger == null) {
					throw new ScheduleException(new StringBuilder("del Trigger {").append(triggerInfo.getTaskPlanId()).append("} error.cause:trigger {").append(triggerInfo.getTaskPlanId()).append("}@{").append(triggerInfo.getNodeId()).append("} not found.").toString());
				}
				flag = quartzScheduler.deleteJob(QuartzUtil.getJobKey(triggerInfo));
				log.info("delete from quartz: delete trigger {}@{} {}.",triggerKey.getName(), triggerKey.getGroup(), flag ? "success" : "fail");
			}
			// The table update covers the whole list but depends only on the last deletion's
			// result.
			if(flag==true){
				delTriggerInfos(triggerList);
				log.info("delete from schedule.db: del {} triggers success.", triggerList.size());
			}

		} catch ( Throwable e) {
			log.error("delete trigger error.", e);
			throw new ScheduleException(new StringBuilder("del triggers error,cause:").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * 暂停目录下的指定的trigger任务的job
	 * 
	 * @param tenantId 租户id作为其所有trigger的group
	 */
	public void pauseTenant(String tenantId){
		// In single-tenant mode trigger groups do not carry tenant ids, so tenant operations are
		// refused outright.
		if(!schConstant.isMultiTenant()) {
			throw new ScheduleException("Method pauseTenant not support non multi-tenant mode.");
		}

		try {
			if(quartzScheduler == null || quartzScheduler.isShutdown() ){
				throw new ScheduleException("pause triggers by tenant error,cause:quartz scheduler null or shutdown.");
			}
			
			// 暂停组中的所有trigger
			GroupMatcher<TriggerKey> ggkey = GroupMatcher.triggerGroupEquals(tenantId);
			Set<TriggerKey> gkSet = quartzScheduler.getTriggerKeys(ggkey);
			// A tenant with no triggers is reported as an error rather than treated as a no-op.
			if (gkSet.isEmpty()) {
				throw new ScheduleException(new StringBuilder("pause Tenant error,cause:group name is {").append(tenantId).append("}' triggers not found.").toString());
			}
			// Pauses every trigger whose group equals the tenant id, found through the same group
			// matcher used for the lookup above.
			quartzScheduler.pauseTriggers(ggkey);
			log.info("pasuse the tenant {} success.", tenantId);
		} catch (SchedulerException e) {
			log.error(new StringBuilder("pause the tenant {} error,cause:").append(e.getMessage()).toString(), tenantId,e);
			throw new ScheduleException("pause by tenant error", e);
		} catch (Throwable e) {
			log.error("pause the tenant {} error", tenantId, e);
			throw new ScheduleException(new StringBuilder("pause by tenant error,cause:").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * 重启指定tenant下的所有的triggers
	 * 
	 * @param tenantId 租户id作为其所有trigger的group
	 */
	public void resumeTenant(String tenantId){
		// Same rules as pauseTenant: multi-tenant mode only, and an empty trigger group raises an
		// error.
		if(!schConstant.isMultiTenant()) {
			throw new ScheduleException("Method resumeTenant not support non multi-tenant mode.");
		}

		try {
			if(quartzScheduler == null || quartzScheduler.isShutdown() ){
				throw new ScheduleException("resume triggers by tenant error,cause:quartz scheduler  null or shutdown.");
			}
			
			// 恢复组中的所有trigger
			GroupMatcher<TriggerKey> ggkey = GroupMatcher.triggerGroupEquals(tenantId);
			Set<TriggerKey> gkSet = quartzScheduler.getTriggerKeys(ggkey);
			if (gkSet.isEmpty()) {
				throw new ScheduleException(new StringBuilder("resume (un-pause) tenant error,cause : group name is {").append(tenantId).append("}' triggers not found.").toString());
			}
			quartzScheduler.resumeTriggers(ggkey);
			log.info("resume (un-pause) the tenant {} success.", tenantId);
		} catch (SchedulerException e) {
			log.error("resume (un-pause) the tenant {} error", tenantId, e);
			throw new ScheduleException(new StringBuilder("resume (un-pause) by tenant error,cause:").append(e.getMessage()).toString(), e);
		}  catch (Throwable e) {
			log.error("resume (un-pause) the tenant {} error", tenantId, e);
			throw new ScheduleException(new StringBuilder("resume (un-pause) by tenant error,cause:").append(e.getMessage()).toString(), e);
		}
	}
	
	/**
	 * 删除租户时调用，以停掉某个租户在Quartz中的所有task
	 * @param tenantId
	 */
	public void delTenant(String tenantId) {
		
		if(!schConstant.isMultiTenant()) {
			throw new ScheduleException("Method delTenant not support non multi-tenant mode.");
		}

		try {
			if (quartzScheduler == null || quartzScheduler.isShutdown()) {
				throw new ScheduleException("del triggers by tenant error,cause:quartz scheduler is null or shutdown.");
			}
			 // The group must equal tenantId, as in pause and resume.
			 Set<TriggerKey> tenantTgKeys  = this.quartzScheduler.getTriggerKeys(GroupMatcher.<TriggerKey> triggerGroupEquals(tenantId));
			 boolean flag = false;
			 log.debug("has {} group is {} trigger.", tenantTgKeys != null ? tenantTgKeys.size() : 0, tenantId);

			for (TriggerKey tenantTgKey:tenantTgKeys) {
				
				// Job groups are matched against each trigger's name, not against the tenant id,
				// so only jobs whose group equals a trigger name in this tenant are deleted.
				Set<JobKey> jobKeySet= this.quartzScheduler.getJobKeys(GroupMatcher.<JobKey> jobGroupEquals(tenantTgKey.getName()));
				log.debug("has {} group is {} job.",  jobKeySet != null ? jobKeySet.size() : 0, tenantTgKey.getName());

				List<JobKey> jobKeyList = new LinkedList<JobKey>(); 
				jobKeyList.addAll(jobKeySet);

				// delete the quartz jobs
				flag = this.quartzScheduler.deleteJobs(jobKeyList);
				log.info("delete from quartz: del {} trigger by tenantId {} {}.", jobKeyList != null ? jobKeyList.size() : 0,tenantId, flag ? "success" : "fail");
			}
			if(flag==true){
				int cnt = delTriggerByTenant(tenantId);
				log.info("delete from schedule.db: del {} trigger success.", cnt);
			}

		} catch (SchedulerException e) {
			throw new ScheduleException(new StringBuilder("delTenant error,cause:").append(e.getMessage()).toString(), e);
		}
	}

	/**
	 * Deletion must come first because addTriggers skips keys that still exist, which would keep
	 * the old definition. If deletion throws, nothing is re-added.
	 */
	public void updateTriggers(Map<String, TriggerInfo> updateTriggerMap) {
		this.delTriggersFromQuartz(updateTriggerMap);
		this.addTriggers(updateTriggerMap);
	}
	
	/**
	 * 销毁
	 */
	public void destory(){
		log.info("quartz scheduler shutdown begin.");
		try {
			if (quartzScheduler != null && !quartzScheduler.isShutdown()) {
				// Passing true makes shutdown wait for running jobs to finish; errors are only
				// logged, so this method never throws.
				quartzScheduler.shutdown(true);
			}
			log.info("quartz scheduler shutdown end.");
		} catch (SchedulerException e) {
			log.error("quartz scheduler shutdown error.", e);
		}
	}
	
	public Class classForTask(String className) {
		try {
			// Class.forName loads and initialises the class through the caller's class loader.
			// This method never returns null: failure comes back as ScheduleException.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new ScheduleException(e.getMessage(), e);
		}
	}
	
	/**
	 * according to the tenantId to delete the triggers of the teanat
	 * @param tenantId
	 * @return
	 */
	private int delTriggerByTenant(String tenantId){
		// Soft delete: rows move from status 1 to 0 and are stamped with the time and
		// "f4.scheduler"; rows in any other status are left alone.
		String sql = "update F4_TRIGGER_TASK set status = ?,update_date=?,update_by=? where tenants=? and status=?";
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
	
			// The parameter order must match the placeholders: new status, update date, updater,
			// tenant, then the old status.
			List<Object> params = new LinkedList<Object>();
			params.add(0);
			params.add(new Date());
			params.add("f4.scheduler");
			params.add(tenantId);
			params.add(1);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			int cnt = jdbcTemplate.execute(sql, params.toArray());
					
			// The transaction is committed only after the update runs. On any failure it is rolled
			// back, a rollback error is only logged, and the original error is rethrown as
			// SchDaoException.
			dbService.endTxn(true);
			return cnt;
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				log.error(new StringBuilder("rollback error,casue:").append(e.getMessage()).toString(), e);
			}
			throw new SchDaoException(new StringBuilder("del Trigger By Tenant error,cause: ").append( t.getMessage()).toString(), t);
		}finally {
			dbService.clean();
		}
	}

	/**
	 * Same soft delete as delTriggerInfo, but the rows go through SchJdbc in batches of the
	 * configured batch size, all inside one transaction.
	 */
	private void delTriggerInfos(List<TriggerInfo> triggerList) {
		String sql = "update F4_TRIGGER_TASK set status = ?,update_date=?,update_by=? where task_plan_id=? and status=?";
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
	
			SchJdbc jdbcTemplate = new SchJdbc(conn);
			jdbcTemplate.batchUpdate(sql,schConstant.jdbcBatchSize,triggerList,new ParameterPreparedStatementSetter<TriggerInfo>() {
				@Override
				public void setParam(PreparedStatement ps, TriggerInfo obj) throws SchDaoException {
					try {
						ps.setInt(1, 0);
						// The timestamp is taken when each row's parameters are set, so rows in
						// one batch can carry slightly different update times.
						ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
						ps.setString(3, "f4.scheduler");
						ps.setString(4, obj.getTaskPlanId());
						ps.setInt(5, 1);
					} catch (SQLException e) {
						throw new SchDaoException(new StringBuilder("parameter set error,cause: ").append(e.getMessage()).toString(), e);
					}
				}
			});
			
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				log.error(new StringBuilder("rollback error,cause:").append(e.getMessage()).toString(), e);
			}
			throw new SchDaoException(new StringBuilder("del Trigger error,cause: ").append( t.getMessage()).toString(), t);
		}finally {
			dbService.clean();
		}
	}
	
	/**
	 * Single-row version keyed by task plan id, called by delTrigger only after Quartz confirms
	 * the job was deleted.
	 */
	private void delTriggerInfo(TriggerInfo triggerInfo) {
		String sql = "update F4_TRIGGER_TASK set status = ?,update_date=?,update_by=? where task_plan_id=? and status=?";
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
	
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			jdbcTemplate.execute(sql, new Object[]{0,new Date(),"f4.scheduler",triggerInfo.getTaskPlanId(),1});
			
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				log.error(new StringBuilder("rollback error,cause:").append(e.getMessage()).toString(), e);
			}
			throw new SchDaoException(new StringBuilder("del Trigger error,cause: ").append( t.getMessage()).toString(), t);
		}finally {
			dbService.clean();
		}
		
	}

}
