/*
 * Loads a class by name, turning any failure, even an Error, into an unchecked ScheduleException.
 */
package com.galnovex.f4.schedule.utils;

import com.galnovex.f4.schedule.exception.ScheduleException;

public class ClassUtil {

	public static Class findClass(final String className){
		try {
			return Class.forName(className);
		} catch (Throwable e) {
			throw new ScheduleException(e.getMessage(),e);
		}
	}
}
