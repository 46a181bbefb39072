/*
 * Quartz trigger listener that keeps one F4_TASK_LOG row per firing, plus optional per-minute
 * result counters in Redis. On a fire it inserts a start row and leaves the log id, start time,
 * Spring context and tenant in the execution's merged job data map. On completion it reads these
 * back, together with EXECUTE_RESULT and ERROR_MSG, to update that same row. Misfires get their
 * own row with is_misfire 1 when misfire logging is on. The log writes choose a default or tenant
 * connection by one shared rule, each runs in its own transaction, and the db service is cleaned
 * afterwards.
 */
package com.galnovex.f4.schedule.task.listener;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.schedule.utils.DateTimeUtil;
import com.galnovex.f4.schedule.utils.LogUtil;

import java.sql.Connection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.quartz.JobExecutionContext;
import org.quartz.Trigger;
import org.quartz.TriggerListener;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 计划级监听器，执行开始时往F4_TASK_LOG表插一条记录，执行结束后更新end_time等字段
 */
public class F4TriggerListener implements TriggerListener{
    private static final Logger log = LogUtil.getLogger("F4TriggerListener");
    private SchConstant schConstant;
    private ApplicationContext applicationContext;
    private DBServiceImpl dbService;
    private RedissonClient redissonClient;
    private RedisConnectionFactory redisFactory;
    private RedisTemplate<String, Map<String, Long>> redisTemplate;
    /**
     * Redis hash keys are built lazily on first use from this node's id, so each node counts into
     * its own keys.
     */
    private String REDIS_TASK_MISFIRED_KEY = null;
    private String REDIS_TASK_FAIL_KEY = null;
    private String REDIS_TASK_SUCCESS_KEY = null;
    /**
     * Collaborators come from the Spring context. Redisson is preferred; only when it is absent
     * are the connection factory and template fetched. So at most one Redis backend is set, and
     * both stay null when neither exists, which turns Redis counting off.
     */
    public F4TriggerListener(ApplicationContext appCtx){
        this.applicationContext = appCtx;
        this.schConstant = appCtx.getBean(SchConstant.class);
        this.dbService = appCtx.getBean(DBServiceImpl.class);
        this.redissonClient = appCtx.getBean(ScheduleServiceImpl.class).getRedissonClient();
        if(this.redissonClient == null) {
            this.redisFactory = appCtx.getBean(ScheduleServiceImpl.class).getRedisFactory();
            if(this.redisFactory!=null)
                this.redisTemplate = appCtx.getBean(ScheduleServiceImpl.class).getMisfiredTemplate();
        }
        
    }
    @Override
    public String getName() {
        return "F4TriggerListener";
    }

    /**
     * Quartz calls this before vetoJobExecution and before the job runs, so the values put into
     * the merged map here are what the job and triggerComplete read for this execution. Any
     * failure, including a missing TriggerInfo, is only logged, so the job still runs but without
     * TASK_LOG_ID or TASK_START_TIME.
     */
    @Override
    public void triggerFired(Trigger trigger, JobExecutionContext context) {
        log.info("trigger fired {},logging to a database begin.",DateTimeUtil.getCurTime());
        try{
            TriggerInfo triggerInfo = (TriggerInfo) trigger.getJobDataMap().get("TriggerInfo");
            String logId= this.addTaskLog(triggerInfo);
            log.info("trigger {} fired,logging to a database success.",triggerInfo.getTaskPlanId());
            // Task type 0 also flips the plan's IS_RUN flag from 0 to 1 through
            // updateOnceTaskStatus.
            if(triggerInfo.getTaskType()==0){
                log.info("trigger {} misfired,modify the trigger status is executed begin.",triggerInfo.getTaskPlanId());
                this.updateOnceTaskStatus(triggerInfo);
                log.info("trigger {} misfired,modify the trigger status is executed success.",triggerInfo.getTaskPlanId());
            }
            context.getMergedJobDataMap().put("TASK_LOG_ID", logId);
            context.getMergedJobDataMap().put("TASK_START_TIME", System.currentTimeMillis());
            context.getMergedJobDataMap().put("SPRING_APP_CTX", this.applicationContext);
            if(schConstant.isMultiTenant()){
                context.getMergedJobDataMap().put("TASK_TENANT_ID", triggerInfo.getTenants());
            }
        }catch(Throwable t){
            log.error("trigger fired,but logging to a database error",t);
        }
    }
    
    /**
     * 触发次数记录
     * @param trigger
     */
    private String addTaskLog(TriggerInfo trigger){
        String logId = null;
        String tenantId= null;
        Connection conn = null;
        try{
            // In multi-tenant mode a null or blank tenant is rejected before any transaction
            // starts. The tenant equal to SCH_GS_TASK_SCHEMA_NAME uses the default transaction,
            // data source and schema, and any other tenant is registered with putTenant before its
            // own transaction and connection open. Single-tenant mode always uses the default.
            if(schConstant.isMultiTenant()) {
                tenantId =(trigger.getTenants()==null) ? "" : trigger.getTenants().trim();
                log.debug("tenantId=========>>" + tenantId);
                if(tenantId.equals("")) {
                    throw new ScheduleException("tenantId is illegal.");
                }
                if (tenantId.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)) {
                	dbService.beginTxnById(dbService.defTxn,schConstant.getTxnTimeout());
                    conn = dbService.openConnById(dbService.defDs, dbService.defSchema);        		
				} else {

					dbService.putTenant(tenantId);
					dbService.beginTxn();
					conn = dbService.openConn(tenantId);
				}                
            } else {
                dbService.beginTxnById(dbService.defTxn,schConstant.getTxnTimeout());
                conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
            }
            logId = NodeUtil.getUUID();
            StringBuffer sb = new StringBuffer("insert into F4_TASK_LOG (log_id,node_id,task_plan_id,task_id,");
            List<Object> params = new LinkedList<Object>();
            // tenantId is non-empty whenever multi-tenant mode reaches here, and checking the mode
            // first keeps the null tenantId of single-tenant mode from being dereferenced.
            // Example: multi-tenant gives 8 columns (log_id, node_id, task_plan_id, task_id,
            // tenants, start_time, is_misfire, create_date) against 8 placeholders; single-tenant
            // drops tenants and has 7.
            if(schConstant.isMultiTenant() && (!tenantId.equals(""))){
                sb.append("tenants,");
            }
            sb.append("start_time,is_misfire,create_date) values (?,?,?,?,");
            Date curDate = new Date();
            params.add(logId);
            params.add(trigger.getNodeId());
            params.add(trigger.getTaskPlanId());
            params.add(trigger.getTaskInfo().getTaskId());
            if(schConstant.isMultiTenant() && (!tenantId.equals(""))) {
                sb.append("?,");
                // The untrimmed tenant value is stored, while the trimmed one only chose the
                // connection.
                params.add(trigger.getTenants());
            }
            sb.append("?,?,?)");
            params.add(curDate);
            // 0 marks a normal firing; the misfire insert writes 1.
            params.add(0);
            params.add(curDate);
            JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
            jdbcTemplate.execute(sb.toString(), params.toArray());
            dbService.endTxn(true);
        }catch(Throwable e){
            try {
                dbService.endTxn(false);
            } catch (Exception e1) {
                throw new ScheduleException("add task log txn rollback error,cause:"+e1.getMessage(),e1);
            }
            throw new ScheduleException("add task log error,"+e.getMessage(),e);
        }finally{
            dbService.clean();
        }
        return logId;
    }

    @Override
    public boolean vetoJobExecution(Trigger trigger, JobExecutionContext context) {
        return false;// 通知调度，不停止此次在quartz中找到任务的执行
    }

    @Override
    public void triggerMisfired(Trigger trigger) {
    	// The misfire is counted in Redis whenever a backend exists, independent of the
    	// misfire-logging switch below.
    	if(redissonClient!=null||redisFactory!=null) {
    		if(REDIS_TASK_MISFIRED_KEY == null) {
    			try{
					this.REDIS_TASK_MISFIRED_KEY = "sch:result:misfired@"+NodeUtil.getNodeId();
				}catch (Exception e) {
					log.error(e.getMessage(), e);
				}
    		}
    		this.loggingResultToRedis(REDIS_TASK_MISFIRED_KEY);
    	}
        if(schConstant.isLoggingMisfire()){
            log.info("trigger misfired {}.logging to a database begin.",DateTimeUtil.getCurTime());
            try{
                TriggerInfo triggerInfo = (TriggerInfo) trigger.getJobDataMap().get("TriggerInfo");
                this.addTaskLogToMisfired(triggerInfo);
                log.info("trigger {} misfired,logging to a database success.",triggerInfo.getTaskPlanId());
                if(triggerInfo.getTaskType()==0){
                    log.info("trigger {} misfired,modify the trigger status is executed begin.",triggerInfo.getTaskPlanId());
                    this.updateOnceTaskStatus(triggerInfo);
                    log.info("trigger {} misfired,modify the trigger status is executed success.",triggerInfo.getTaskPlanId());
                }
            }catch(Throwable t){
                log.error("trigger misfired,but logging to a database error",t);
            }
        }else{
            log.info("trigger misfired {}.",DateTimeUtil.getCurTime());
        }
    }
    
    /**
     * Counts one event into a Redis hash under key, using the current minute in yyyy-MM-dd HH:mm
     * as the field. For example, two misfires at 10:15 and one at 10:16 leave fields ending 10:15
     * = 2 and 10:16 = 1. Each call resets the whole key's expiry to 24 hours, so the hash lives
     * until 24 hours after its latest event. Redisson is used when present, otherwise the
     * RedisTemplate.
     */
    private void loggingResultToRedis(String key){
		try{
			if(redissonClient != null) {
				RMap<String, Long> rMap = redissonClient.getMap(key);
                rMap.addAndGet(DateTimeUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm"), 1);
                rMap.expire(24L, TimeUnit.HOURS);
			}else {
                redisTemplate.opsForHash().increment(key,DateTimeUtil.formatDate(System.currentTimeMillis(),"yyyy-MM-dd HH:mm"), 1L);
                redisTemplate.expire(key, 24L, TimeUnit.HOURS);
			}
		}catch(Throwable t) {
            log.warn("loggingMisfireToRedis error,cause:"+t.getMessage(),t);//防止特殊情况下记录misfire出错影响主程序，吃掉此异常
        }
	}
    
    /**
     * 错过触发记录
     * @param trigger
     */
    private void addTaskLogToMisfired(TriggerInfo trigger){
        // The column list is built in sb and the placeholder list in sbv side by side, then
        // joined. Multi-tenant example: 10 columns (log_id, node_id, task_plan_id, task_id,
        // tenants, is_misfire, misfire_date, result, error_msg, create_date) against 10
        // placeholders; without tenants there are 9. No start_time is written for a misfire.
        StringBuffer sb = new StringBuffer("insert into F4_TASK_LOG (log_id,node_id,task_plan_id,task_id,");
        StringBuffer sbv = new StringBuffer(" values (?,?,?,?,");
        Connection conn = null;
        List<Object> params = new LinkedList<Object>();
        try{
            String logId= NodeUtil.getUUID();
            params.add(logId);
            params.add(trigger.getNodeId());
            params.add(trigger.getTaskPlanId());
            params.add(trigger.getTaskInfo().getTaskId());
            // Same connection rule as addTaskLog; the tenants column is added only in this branch.
            if(schConstant.isMultiTenant()){
                String tenantId =(trigger.getTenants()==null) ? "" : trigger.getTenants().trim();
                if(tenantId.equals("")) {
                    throw new ScheduleException("tenantId is illegal.");
                }
                if(tenantId.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)){
                    dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
                    conn = dbService.openConnById(dbService.defDs, dbService.defSchema);    		
				}else{
					dbService.putTenant(tenantId);
					dbService.beginTxn();
					conn = dbService.openConn(tenantId);
				}
                sb.append("tenants,");
                sbv.append("?,");
                params.add(trigger.getTenants());
            }else{
                dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
                conn = dbService.openConnById(dbService.defDs, dbService.defSchema);    		
            }
            sb.append("is_misfire,misfire_date,result,error_msg,create_date) ");
            sbv.append("?,?,?,?,?)");
            sb.append(sbv);
            // is_misfire is 1, with "misfired" as both result and error_msg.
            params.add(1);
            params.add(new Date());
            params.add("misfired");
            params.add("misfired");
            params.add(new Date());
            JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
            jdbcTemplate.execute(sb.toString(), params.toArray());
            dbService.endTxn(true);            
        }catch(Throwable t){
            try {
                dbService.endTxn(false);
            } catch (Exception e) {
                throw new SchDaoException("add Task Log for Misfired rollback error,cause:"+e.getMessage(),e);
            }
            throw new ScheduleException("add Task Log To Misfired error.",t);
        }finally{
            dbService.clean();
        }
    }

    @Override
    public void triggerComplete(Trigger trigger, JobExecutionContext context, Trigger.CompletedExecutionInstruction triggerInstructionCode) {
        log.info("trigger Complete {}.logging to a database begin.",DateTimeUtil.getCurTime());
        try{
            // Duration is now minus the TASK_START_TIME stored by triggerFired; for example, a
            // start of 1000 ms and a current time of 3500 ms give 2500. If triggerFired failed,
            // the key is absent and getLong throws, so this error is only logged and no update is
            // made.
            long duration = System.currentTimeMillis()-context.getMergedJobDataMap().getLong("TASK_START_TIME");
            context.getMergedJobDataMap().put("TASK_REAL_DURATION", duration);
            this.updateTaskLogToComplete(context);
            log.info("trigger Complete,logging to a database success.");
        }catch(Throwable t){
            log.error("trigger Complete,but logging to a database error",t);
        }
        
    }

    /**
     * 更新任务执行记录
     * @param context
     */
    private void updateTaskLogToComplete(JobExecutionContext context){
        try{
            StringBuffer sb = new StringBuffer();
            // Parameters go in placeholder order: END_TIME, RESULT, UPDATE_DATE, DURATION, then
            // ERROR_MSG only on failure, then LOG_ID for the where clause. The Redis step between
            // them adds none.
            sb.append("update F4_TASK_LOG ftl set FTL.END_TIME = ? ,FTL.RESULT=?,FTL.UPDATE_DATE=?,FTL.DURATION=?");
            Date curDate = new Date();
            List<Object> params = new LinkedList<Object>();
            params.add(curDate);
            // EXECUTE_RESULT is read from the merged map. A missing value makes getBoolean throw,
            // which is rolled back, rethrown, and ends in triggerComplete's error log before any
            // SQL runs.
            boolean result = context.getMergedJobDataMap().getBoolean("EXECUTE_RESULT");
            String resultStr = result?"success":"fail";
            // Success and fail counts go to separate per-node keys before the database write, so
            // they are counted even if that write later fails.
            if(redissonClient != null || redisFactory != null) {//按执行结果计数写入redis
            	if(result) {
            		if(REDIS_TASK_SUCCESS_KEY == null) {
            			this.REDIS_TASK_SUCCESS_KEY = "sch:result:success@"+NodeUtil.getNodeId();
            		}
            		this.loggingResultToRedis(REDIS_TASK_SUCCESS_KEY);
            	}else {
            		if(REDIS_TASK_FAIL_KEY == null) {
            			this.REDIS_TASK_FAIL_KEY = "sch:result:fail@"+NodeUtil.getNodeId();
            		}
            		this.loggingResultToRedis(REDIS_TASK_FAIL_KEY);
            	}
            }
            params.add(resultStr);
            params.add(curDate);
            params.add(context.getMergedJobDataMap().getLong("TASK_REAL_DURATION"));
            // ERROR_MSG is set only for a failed run, so a success leaves the column as the insert
            // left it.
            if(!result){
                params.add(context.getMergedJobDataMap().getString("ERROR_MSG"));
                sb.append(", FTL.ERROR_MSG=? ");
            }
            sb.append(" where FTL.LOG_ID=?");
            String logId = context.getMergedJobDataMap().getString("TASK_LOG_ID");
            params.add(logId);
            Connection conn = null;
            // The tenant comes from the TriggerInfo in the merged map, which includes the
            // trigger's data map, and follows the same connection rule as addTaskLog.
            TriggerInfo trigger = (TriggerInfo) context.getMergedJobDataMap().get("TriggerInfo");
            if(schConstant.isMultiTenant()){
                String tenantId = (trigger.getTenants()==null) ? "" : trigger.getTenants().trim();
                if(tenantId.equals("")) {
                    throw new ScheduleException("tenantId is illagel.");
                }
                if (tenantId.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)) {
                	dbService.beginTxnById(dbService.defTxn,schConstant.getTxnTimeout());
                    conn = dbService.openConnById(dbService.defDs, dbService.defSchema);        		
				} else {
					dbService.putTenant(tenantId);
					dbService.beginTxn();
					conn = dbService.openConn(tenantId);        	
				}                
            } else {
            	dbService.beginTxnById(dbService.defTxn,schConstant.getTxnTimeout());
                conn = dbService.openConnById(dbService.defDs, dbService.defSchema);                 
            }
            this.update(conn, sb.toString(), params.toArray());
            dbService.endTxn(true);
        }catch(Throwable e){
            try {
                dbService.endTxn(false);
            } catch (Exception e1) {
                throw new ScheduleException("updateTaskLogToComplete rollback error,cause:"+e1.getMessage(),e1);
            }
            throw new ScheduleException("updateTaskLogToComplete error,cause:"+e.getMessage(),e);
        }finally{
            dbService.clean();
        }
    }
    
    /**
     * Runs one statement on the given connection and wraps any error in SchDaoException.
     */
    private int update(Connection conn,String sql,Object[] params){
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
        try{
            return jdbcTemplate.execute(sql, params);
        }catch(Exception e){
            throw new SchDaoException("update error,cause:"+e.getMessage(),e);
        }
    }
    
    /**
     * Sets IS_RUN from 0 to 1 for the plan. The IS_RUN=0 condition makes a repeated call update 0
     * rows, which the row-count log shows. This always uses the default transaction and
     * connection, whatever the tenant.
     */
    private void updateOnceTaskStatus(TriggerInfo triggerInfo){
        try{
        	dbService.beginTxnById(dbService.defTxn,schConstant.getTxnTimeout());
            Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
            Object[] params = new Object[]{
                    1,//FTI.IS_RUN = ?
                    new Date(),//FTI.UPDATE_DATE=?
                    triggerInfo.getTaskPlanId(),//FTI.TASK_PLAN_ID=?
                    0//FTI.IS_RUN=?
                    };
            JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
            int cnt = jdbcTemplate.execute("update F4_TRIGGER_TASK fti set FTI.IS_RUN = ?,FTI.UPDATE_DATE=? where FTI.TASK_PLAN_ID=? and FTI.IS_RUN=?",params);
            log.info("update Once Task Status rows cnt {}.",cnt);
            dbService.endTxn(true);
        }catch(Throwable t){
            try {
                dbService.endTxn(false);
            } catch (Exception e) {
                throw new ScheduleException("update once task status rollback error,cause:"+e.getMessage(),e);
            }
        }finally{
            dbService.clean();
        }
    }

}
