package com.galnovex.f4.example;

import com.galnovex.f4.schedule.task.Task;

/**
 * The example's scheduled task: a row of f4_task_info names this class, a row of F4_TRIGGER_TASK
 * gives its cron expression (see the README).
 */
public class ExampleTask extends Task {

	@Override
	public void execute() throws Exception {
		log.info("ExampleTask runs for plan {}", getTriggerInfo().getTaskPlanId());
	}
}
