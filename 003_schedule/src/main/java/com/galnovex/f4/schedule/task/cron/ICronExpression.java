/*
 * Contract for checking a cron string and listing its upcoming fire times, failing with
 * ScheduleException.
 */
package com.galnovex.f4.schedule.task.cron;

import com.galnovex.f4.schedule.exception.ScheduleException;

/**
 * cron表达式处理接口
 * 
 */
public interface ICronExpression {
	public boolean validateCron(String cron) throws ScheduleException;

	public String[] parseCron(String cron) throws ScheduleException;
}
