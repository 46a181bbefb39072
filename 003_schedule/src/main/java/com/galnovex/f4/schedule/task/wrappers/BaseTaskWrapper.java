/*
 * Runs a task by loading the class named in its trigger's task info and passing that Class to the
 * subclass's wrapper method. This method never creates an instance of the loaded class.
 */
package com.galnovex.f4.schedule.task.wrappers;

import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.schedule.utils.ClassUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseTaskWrapper extends Task implements ITaskWrapper{

	private final Logger log = LoggerFactory.getLogger("TaskWrapper");
	
	@Override
	public void execute() throws Exception {
		log.info("TaskWrapper begin...");
		try {
			TriggerInfo ti = this.getTriggerInfo();
			String clzName = ti.getTaskInfo().getTaskClass();
			log.info("task wrapper class is {}.", clzName);
			Class<?> taskClz = ClassUtil.findClass(clzName);
			this.wrapper(taskClz);
			log.info("TaskWrapper end.");
		} catch (Throwable t) {
			// Errors, null trigger data and the unchecked ScheduleException from ClassUtil all
			// leave as a checked Exception with the original message and cause.
			throw new Exception(t.getMessage(), t);
		}

	}

}
