/*
 * Makes a trigger's singleton key its task id, so all triggers of one task share a single key.
 */
package com.galnovex.f4.schedule.task;

import com.galnovex.f4.schedule.task.vos.TriggerInfo;

/**
 * 多节点单例调用的抽象类，获取SingletonTaskId为任务主键，每个任务只在一个节点上运行
 */
public abstract class GlobalSingletonTask extends SingletonTask {

    @Override
    public String getSingletonTaskId(TriggerInfo triggerInfo) {
        return triggerInfo.getTaskInfo().getTaskId();
    }
}
