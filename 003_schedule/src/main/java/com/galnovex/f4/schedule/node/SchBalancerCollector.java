/*
 * Supplies the balancer with every active plan id by delegating to the schedule service's
 * NodeService, which it looks up from the scheduleService bean on first use and then reuses.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.common.balancer.impl.AbstractCollector;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;

import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SchBalancerCollector extends AbstractCollector {

	@Autowired
	private ApplicationContext appCtx;

	private NodeService nodeService;

	public Set<String> getData() {
		if(nodeService == null)
			nodeService = ((ScheduleServiceImpl)appCtx.getBean("scheduleService")).getNodeService();
		return nodeService.loadAllTriggers();
	}
}
