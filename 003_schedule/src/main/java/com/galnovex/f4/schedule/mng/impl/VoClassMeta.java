/*
 * Reflects over the class of a sample object and records one entry for each declared method whose
 * name starts with "set". Each entry holds the name after "set", a column name derived from it and
 * the setter's first parameter type, kept in three lists that share indexes. getVal then reads a
 * value by calling the matching "get" method on an instance.
 */
package com.galnovex.f4.schedule.mng.impl;

import com.galnovex.f4.schedule.exception.ScheduleException;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class VoClassMeta {
	private LinkedList<String> colNames = new LinkedList<String>();

	private LinkedList<String> methodNames = new LinkedList<String>();
	
	private LinkedList<Class<?>> colTypes = new LinkedList<Class<?>>();
	
	private Class<?> clz;
	
	public VoClassMeta(Object obj) {
		super();
		clz = obj.getClass();
		init();
	}

	private void init() {
		Method[] mds = clz.getDeclaredMethods();
		for (Method md : mds) {
			String name = md.getName();

			// Entry order follows getDeclaredMethods, which the JDK leaves unspecified, so an
			// index only has meaning within this one meta object.
			if ( name.startsWith("set") ) {
				methodNames.add(name.substring(3));
				colNames.add(getColumnName(name.substring(3)));
				colTypes.add(md.getParameterTypes()[0]);
			}
		}
	}

	public int getColSize() {
		return colNames.size();
	}
	
	public String getColName(int idx) {
		return colNames.get(idx);
	}
	
	public Object getVal(Object obj, int idx) {
		try {
			Method get = clz.getDeclaredMethod("get" + methodNames.get(idx), null);
			return get.invoke(obj, null);
		} catch (Throwable e) {
			throw new ScheduleException("get values error," + e.getMessage(), e);
		}
	}

	/**
	 * Puts "_" before each uppercase letter except the first, then uppercases the whole name:
	 * "TaskPlanId" becomes "TASK_PLAN_ID".
	 */
	private String getColumnName(String name) {
		StringBuffer sb = new StringBuffer();
		char[] chars = name.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			char ch = chars[i];
			if ( ch >= 'A' && ch <= 'Z' && i != 0 ) {
				sb.append("_");
			}
			sb.append(chars[i]);
		}
		return sb.toString().toUpperCase();
	}

	/**
	 * converts the specified field name to getxxx methodname
	 */
	public String getMethodName(String fieldName) {
		try {
			StringBuffer sb = new StringBuffer("get");
			
			sb.append(fieldName.substring(0,1).toUpperCase());
			sb.append(fieldName.substring(1));
			
			return sb.toString();
		} catch (Throwable e) {
			throw new ScheduleException("get values error," + e.getMessage(), e);
		}
	}
}
