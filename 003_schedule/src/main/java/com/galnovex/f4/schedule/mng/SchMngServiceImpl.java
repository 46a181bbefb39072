/*
 * Management facade over the trigger and task tables, constructed by ScheduleServiceImpl.init from
 * the Spring context. Its constructor creates its own trigger and task DAO implementations and
 * looks up the schConstant bean. Pause and resume become status updates to 0 and 1, and each
 * operation is scoped to one trigger, a tenant or a node by filling a condition TriggerInfo with
 * just that field. DAO failures are logged and returned as false, except in the two add methods,
 * which rethrow them wrapped in Exception.
 */
package com.galnovex.f4.schedule.mng;

import com.galnovex.f4.schedule.ISchMngService;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.mng.impl.TaskInfoServiceImpl;
import com.galnovex.f4.schedule.mng.impl.TriggerInfoServiceImpl;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class SchMngServiceImpl implements ISchMngService {

    private final static Logger log = LoggerFactory.getLogger("SchMngServiceImpl");
    
    /**
     * Used only for the multi-tenant check in updateTriggerByTenantId.
     */
    private SchConstant schConstant;
    
	// 触发器和任务持久化信息服务接口
	private ITriggerInfoService triggerInfoService;
	private ITaskInfoService taskInfoService;
	
	@Override
	public ITriggerInfoService getTriggerInfoService() {
		return triggerInfoService;
	}

	@Override
	public ITaskInfoService getTaskInfoService() {
		return taskInfoService;
	}

	public SchMngServiceImpl(ApplicationContext appCtx) {
		this.triggerInfoService = new TriggerInfoServiceImpl(appCtx);
		this.taskInfoService = new TaskInfoServiceImpl(appCtx);
		this.schConstant = (SchConstant)appCtx.getBean("schConstant");
	}
    
	/**
	 * Dispatches on opr; a constant without a case falls through to false, and a null opr throws
	 * NullPointerException from the switch.
	 */
	public boolean updateTrigger(TriggerInfo triggerInfo, OprType opr) throws Exception {
		
		switch (opr) {
		case pause :
			return this.pauseTrigger(triggerInfo);
		case resume :
			return this.resumeTrigger(triggerInfo);
		case del :
			return this.delTrigger(triggerInfo);
		}
		
		return false;
	}
	
	/**
	 * Throws instead of returning false when multi-tenant mode is off; otherwise the same dispatch
	 * as updateTrigger, over the tenant-scoped operations.
	 */
	@Override
	public boolean updateTriggerByTenantId(String tenantId, OprType opr) throws Exception {
		if(!schConstant.isMultiTenant()) {
			throw new Exception("The method is effective in a multi-tenant mode.");
		}else {
			switch (opr) {
			case pause :
				return this.pauseTenantTrigger(tenantId);
			case resume :
				return this.resumeTenantTrigger(tenantId);
			case del :
				return this.delTenantTrigger(tenantId);
			}
		}
		return false;
	}
	
	/**
	 * Returns the id from save; the wrapping Exception keeps the DAO message and cause.
	 */
	public String addTrigger(TriggerInfo triggerInfo) throws Exception {
        try {
            return triggerInfoService.save(triggerInfo);
        } catch (SchDaoException e) {
        	throw new Exception(e.getMessage(), e);
        }
    }

	/**
	 * Returns true without a write when the given trigger already has status 0. Otherwise
	 * triggerInfo itself is the update condition and status 0 the only value, and any count but 1,
	 * whether 0 or several rows, logs a warning and returns false.
	 */
	@Override
	public boolean pauseTrigger(TriggerInfo triggerInfo) throws Exception {
		boolean flag = false;
        try {
        	if(triggerInfo.getStatus() != null &&
        			triggerInfo.getStatus().intValue() == 0) {
        		return true;
        	}else {
        		TriggerInfo valObj = new TriggerInfo();
            	valObj.setStatus(0);
            	int cnt = triggerInfoService.update(valObj, triggerInfo);
            	if(cnt == 1) {
            		flag = true;
            	}else {
            		log.warn("pause trigger {} exception.", triggerInfo);
            	}
        	}
        } catch (SchDaoException ex) {
        	flag = false;
        	log.error("pasue trigger error.", ex);
        }	
        return flag;
	}

	/**
	 * Mirror of pauseTrigger for status 1, including the no-write shortcut when the status is
	 * already 1.
	 */
	@Override
	public boolean resumeTrigger(TriggerInfo triggerInfo) throws Exception {
		boolean flag = false;
        try {
        	if(triggerInfo.getStatus() != null &&
        			triggerInfo.getStatus().intValue() == 1) {
        		return true;
        	}else {
        		TriggerInfo valObj = new TriggerInfo();
            	valObj.setStatus(1);
            	// As in pause, success only when exactly one row changes.
            	flag = triggerInfoService.update(valObj, triggerInfo) == 1;
        	} 
        } catch (SchDaoException ex) {
        	flag = false;
        	log.error("resume trigger error.", ex);
        }	
        return flag;
	}

	/**
	 * Returns true even if the delete matched nothing; only the logged count shows how many rows
	 * went.
	 */
	@Override
	public boolean delTrigger(TriggerInfo triggerInfo) throws Exception {
		try {
			int cnt = triggerInfoService.del(triggerInfo);
			log.info("delete {} Trigger.", cnt);
			return true;
		} catch (SchDaoException e) {
			log.error("del trigger error.", e);
			return false;
		}
	}

	/**
	 * Same contract for a batch: true says only that no SchDaoException occurred.
	 */
	@Override
    public boolean delTriggers(List<TriggerInfo> triggerInfos) throws Exception{
		try {
			int cnt = triggerInfoService.del(triggerInfos);
			log.info("delete {} Trigger.", cnt);
			return true;
		} catch (SchDaoException e) {
			log.error("del triggers error.", e);
			return false;
		}
	}

	/**
	 * Sets status 0 on the triggers matched by a condition holding only tenantId and returns true
	 * even when none matched. It does not check multi-tenant mode itself; only
	 * updateTriggerByTenantId does.
	 */
	@Override
	public boolean pauseTenantTrigger(String tenantId) throws Exception {
		try {
			TriggerInfo valObj = new TriggerInfo();
			valObj.setStatus(0);
			TriggerInfo condObj = new TriggerInfo();
			condObj.setTenants(tenantId);
			int cnt = triggerInfoService.update(valObj, condObj);
			log.info("pause {} Trigger by tenantid {}.", cnt, tenantId);
        	return true;
		} catch (SchDaoException ex) {
			log.error("pause Tenant Trigger error.", ex);
			return false;
		}
	}

	/**
	 * Same as pauseTenantTrigger with status 1.
	 */
	@Override
	public boolean resumeTenantTrigger(String tenantId) throws Exception {
		try {
			TriggerInfo valObj = new TriggerInfo();
			valObj.setStatus(1);
			TriggerInfo condObj = new TriggerInfo();
			condObj.setTenants(tenantId);
			int cnt = triggerInfoService.update(valObj, condObj);
			log.info("resume {} Trigger by tenantid {}.", cnt, tenantId);
        	return true;
		} catch (SchDaoException ex) {
			log.error("resume Tenant Trigger error.", ex);
			return false;
		}
	}

	/**
	 * Deletes by a condition holding only tenantId; true whatever the count.
	 */
	@Override
	public boolean delTenantTrigger(String tenantId) throws Exception {
		try {
			TriggerInfo triggerInfo = new TriggerInfo();
			triggerInfo.setTenants(tenantId);
			int cnt = triggerInfoService.del(triggerInfo);
			log.info("del {} trigger by tenantid {}.", cnt, tenantId);
			return true;
		} catch (SchDaoException e) {
			log.error("del Trigger by tenantId error.", e);
			return false;
		}
	}

	/**
	 * Node-scoped counterpart of pauseTenantTrigger: the condition holds only nodeId.
	 */
	@Override
	public boolean pauseNodeTrigger(String nodeId) throws Exception {
		try {
			TriggerInfo valObj = new TriggerInfo();
			valObj.setStatus(0);
			TriggerInfo condObj = new TriggerInfo();
			condObj.setNodeId(nodeId);
			int cnt = triggerInfoService.update(valObj, condObj);
			log.info("pause {} trigger by nodeId {}.", cnt, nodeId);
			return true;
		} catch (SchDaoException ex) {
			log.error("pause Trigger by nodeId error.", ex);
			return false;
		}
	}

	/**
	 * Writes status 1 to the node's triggers; true even when the count is 0.
	 */
	@Override
	public boolean resumeNodeTrigger(String nodeId) throws Exception {
		try {
			TriggerInfo valObj = new TriggerInfo();
			valObj.setStatus(1);
			TriggerInfo condObj = new TriggerInfo();
			condObj.setNodeId(nodeId);
			int cnt = triggerInfoService.update(valObj, condObj);
			log.info("resume {} trigger by nodeId {}.", cnt, nodeId);
			return true;
		} catch (SchDaoException ex) {
			log.error("resume Trigger by nodeId error.", ex);
			return false;
		}
	}

	/**
	 * Deletes the triggers matching nodeId; the count is logged, not returned.
	 */
	@Override
	public boolean delNodeTrigger(String nodeId) throws Exception {
		try {
			TriggerInfo triggerInfo = new TriggerInfo();
			triggerInfo.setNodeId(nodeId);
			int cnt = triggerInfoService.del(triggerInfo);
			log.info("del {} trigger by nodeId {}.", cnt, nodeId);
			return true;
		} catch (SchDaoException e) {
			log.error("del Trigger by nodeId error.", e);
			return false;
		}
	}

	/**
	 * Like addTrigger, but the wrapped message is prefixed with the operation name.
	 */
	@Override
	public String addTaskInfo(TaskInfo taskInfo) throws Exception {
		try {
            return taskInfoService.save(taskInfo);
        } catch (SchDaoException e) {
        	throw new Exception("add taskInfo error," + e.getMessage(), e);
        }
	}
}
