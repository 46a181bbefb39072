/*
 * Defines scheduler management operations. Triggers and task records can be added; triggers can be
 * paused, resumed or deleted one at a time, as a list, or as a group selected by tenant id or by
 * node id. The service also exposes the trigger-info and task-info services behind them.
 */
package com.galnovex.f4.schedule;

import com.galnovex.f4.schedule.mng.ITaskInfoService;
import com.galnovex.f4.schedule.mng.ITriggerInfoService;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.util.List;

public interface ISchMngService {
    /**
     * The OprType argument selects which operation (add, pause, resume or del) is applied to the
     * given trigger.
     */
    boolean updateTrigger(TriggerInfo triggerInfo, OprType oprType) throws Exception;

    String addTrigger(TriggerInfo triggerInfo) throws Exception;

    boolean updateTriggerByTenantId(String tenantId, OprType oprType) throws Exception;

    String addTaskInfo(TaskInfo taskInfo) throws Exception;

    ITriggerInfoService getTriggerInfoService();

    ITaskInfoService getTaskInfoService();

    boolean pauseTrigger(TriggerInfo triggerInfo) throws Exception;

    boolean resumeTrigger(TriggerInfo triggerInfo) throws Exception;

    boolean delTrigger(TriggerInfo triggerInfo) throws Exception;

    boolean delTriggers(List<TriggerInfo> triggerInfos) throws Exception;

    boolean pauseTenantTrigger(String tenantId) throws Exception;

    boolean resumeTenantTrigger(String tenantId) throws Exception;

    boolean delTenantTrigger(String tenantId) throws Exception;

    boolean pauseNodeTrigger(String nodeId) throws Exception;

    boolean resumeNodeTrigger(String nodeId) throws Exception;

    boolean delNodeTrigger(String nodeId) throws Exception;


    /**
     * The operation kinds accepted by updateTrigger and updateTriggerByTenantId.
     */
    enum OprType {
        add, pause, resume, del;
    }
}
