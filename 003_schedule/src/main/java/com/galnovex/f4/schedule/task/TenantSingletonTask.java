/*
 * Makes the singleton lock key the task's id, not the tenant, so runs of one task for different
 * tenants exclude each other.
 */
package com.galnovex.f4.schedule.task;

import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

/**
 * 多租户 单节点执行的Task抽象类
 * 
 */
public abstract class TenantSingletonTask extends SingletonTask {
	
	@Override
	public String getSingletonTaskId(TriggerInfo triggerInfo) {
		//--租户注入
		if(triggerInfo.getTenants() == null || triggerInfo.getTenants().equals("")) {
			// Null or empty tenants abort the run before any lock is taken.
			throw new ScheduleException("Tenant Singleton Task "+triggerInfo.getTaskPlanId() + ": tenant id illegal.");
		}

		//--SingletonTaskID：与TaskInfo绑定,允许多个tenant对象存在与TaskInfo下,
		//                   即TaskInfo运行模式为：Singleton,多个tenant相同的作业任务只会有1个在运行
		return triggerInfo.getTaskInfo().getTaskId();
	}

}
