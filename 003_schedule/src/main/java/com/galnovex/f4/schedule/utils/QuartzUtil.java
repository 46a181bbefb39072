/*
 * Builds Quartz trigger and job keys from a trigger's plan data.
 */
package com.galnovex.f4.schedule.utils;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import org.quartz.JobKey;
import org.quartz.TriggerKey;

public class QuartzUtil {

	public static TriggerKey getTriggerKey(TriggerInfo trigger,
			boolean isMultiTenant) {
		try {
			// The group is the tenant in multi-tenant mode and this node's id otherwise, so one
			// plan id yields a separate trigger per tenant or per node.
			return TriggerKey.triggerKey(
					trigger.getTaskPlanId(),
					isMultiTenant ? trigger.getTenants() : NodeUtil
							.getNodeId());
		} catch (Exception e) {
			throw new ScheduleException(new StringBuilder(
					"getTriggerKey error,cause:").append(
					e.getMessage()).toString(), e);
		}
	}
	
	public static JobKey getJobKey(TriggerInfo trigger){
		// The name is the task id and the group is the plan id, so one task under two plans gets
		// two distinct jobs.
		return JobKey.jobKey(trigger.getTaskInfo().getTaskId(),
				trigger.getTaskPlanId());
	}
}
