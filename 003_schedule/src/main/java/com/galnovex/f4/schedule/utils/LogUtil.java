/*
 * Returns a named slf4j logger, falling back to the name "schedule" when the given name is null or
 * blank.
 */
package com.galnovex.f4.schedule.utils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {
	
	private static String loggerName = "schedule";
	
	public static Logger getLogger(String logName){
		return LoggerFactory.getLogger((logName == null || logName
				.trim().equals("")) ? loggerName : logName);
	}

}
