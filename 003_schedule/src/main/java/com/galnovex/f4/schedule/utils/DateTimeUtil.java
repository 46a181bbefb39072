/*
 * Converts between Date values and strings using SimpleDateFormat patterns. Each call builds its
 * own formatter, so no formatter state is shared between threads.
 */
package com.galnovex.f4.schedule.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DateTimeUtil {

	private static final Logger log = LoggerFactory.getLogger("DateTimeUtil");

	/**
	 * 把String型的日期格式化成Date（如："2015-11-02"） sdf = "yyyy-MM-dd"
	 */
	public static Date genDateFromStr(String date, String sdf) {
		SimpleDateFormat sdFormat = new SimpleDateFormat(sdf);
		try {
			return sdFormat.parse(date);
		} catch (ParseException e) {
			log.error("According to a specified pattern parse the date error, returns null.", e);
		}
		// Reached only after a parse failure, so null means the string did not match the pattern.
		// An invalid pattern throws from the constructor instead.
		return null;
	}

	public static String formatDate(Date source, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return sdf.format(source);
	}

	public static String formatDate(long cur, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// cur is milliseconds since the epoch, formatted in the JVM default time zone.
		return sdf.format(new Date(cur));
	}
	
	public static String getCurTime(){
		// Local time to the millisecond, with a space between the date and the time.
		return formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS");
	}

}
