/*
 * A wrapper whose wrapper method is empty, so executing it only loads and logs the task class.
 */
package com.galnovex.f4.schedule.task.wrappers;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class F2TaskWrapperImpl extends BaseTaskWrapper {
	private static final Logger log = LoggerFactory
			.getLogger("F2TaskWrapperImpl");

	@Override
	public void wrapper(Class<? extends Object> task) throws Exception {
	}

}
