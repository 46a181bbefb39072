/*
 * Checks a string: true for null or zero length, else false.
 */
package com.galnovex.f4.schedule.utils;

public class StringUtil {

	/**
	 * null或空串(不去空格)
	 */
	public static boolean isNullOrEmpty(String str) {
		return str == null || str.length() == 0;
	}
}
