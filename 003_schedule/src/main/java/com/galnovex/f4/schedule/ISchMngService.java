package com.galnovex.f4.schedule;

import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

public interface ISchMngService {
    boolean updateTrigger(TriggerInfo triggerInfo, OprType oprType) throws Exception;

    String addTrigger(TriggerInfo triggerInfo) throws Exception;

    boolean updateTriggerByTenantId(String tenantId, OprType oprType) throws Exception;

    String addTaskInfo(TaskInfo taskInfo) throws Exception;


    /**
     * Operation applied by updateTrigger to one trigger, or by updateTriggerByTenantId to all of a
     * tenant's triggers.
     */
    enum OprType {
        add, pause, resume, del;
    }
}
