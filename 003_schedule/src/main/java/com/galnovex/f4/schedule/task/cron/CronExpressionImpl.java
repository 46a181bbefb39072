/*
 * Checks cron strings with Quartz's CronExpression and lists the next eight fire times after now,
 * reporting every failure as a ScheduleException.
 */
package com.galnovex.f4.schedule.task.cron;

import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.utils.DateTimeUtil;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * cron表达式处理实现
 * 
 */
public class CronExpressionImpl implements ICronExpression {

	private static final Logger log = LoggerFactory
			.getLogger("CronExpressionImpl");

	/**
	 * Returns true or throws; blank input and parse errors both throw.
	 */
	@Override
	public boolean validateCron(String cron) {

		log.debug("cron expression is {}.",cron);
		if (cron == null || cron.trim().equals("")) {
			throw new ScheduleException("cronExpression can't be null");
		}
		try {
			new CronExpression(cron);
		} catch (ParseException e) {
			throw new ScheduleException(e.getMessage(), e);
		}
		return true;
	}

	@Override
	public String[] parseCron(String cron) {
		log.debug("cron expression is {}.",cron);
		String retStr = null;
		int fetchSize = 8;
		String[] retArray = new String[fetchSize];
		try {
			CronExpression cronExpression = new CronExpression(cron);
			// The summary is only logged.
			retStr = cronExpression.getExpressionSummary();
			log.debug("Expression Summary : {}.",retStr);
			// 输出接下来的8次执行时间
			Date tDate = new Date();
			// Each search starts after the previous time, so results rise; for "5/10 * * * * ?"
			// run at 12:00:07 they begin 12:00:15.000, 12:00:25.000.
			for (int i = 0; i < fetchSize; i++) {
				tDate = cronExpression.getNextValidTimeAfter(tDate);
				retArray[i] = DateTimeUtil.formatDate(tDate,"yyyy-MM-dd HH:mm:ss.SSS");
				log.debug(retArray[i]);
			}
		} catch (Throwable t) {
			// Unlike validateCron there is no blank check; anything thrown while parsing or
			// formatting is wrapped here.
			throw new ScheduleException(t.getMessage(),t);
		}
		return retArray;
	}

	// for test
	public static void main(String[] args) {
		CronExpressionImpl cpi = new CronExpressionImpl();
		// cron：每10秒执行1次，第5秒起始
		String crString = "5/10 * * * * ?";
		if (cpi.validateCron(crString)) {
			cpi.parseCron(crString);
		}

	}

}
