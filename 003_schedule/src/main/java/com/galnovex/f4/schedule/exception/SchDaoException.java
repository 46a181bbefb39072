/*
 * Exception for failures in the schedule data-access layer; each constructor passes its message,
 * cause or both straight to ScheduleException.
 */
package com.galnovex.f4.schedule.exception;

/**
 * schedule dao程序异常
 *
 */
public class SchDaoException extends ScheduleException{

	private static final long serialVersionUID = 311293364465893486L;
	public SchDaoException(String message) {
		super(message);
	}
	public SchDaoException(Throwable cause) {
		super(cause);
	}
	public SchDaoException(String message, Throwable cause) {
		super(message, cause);
	}	
}
