/*
 * Unchecked exception for scheduler errors; each constructor passes its message, cause, or both
 * straight to RuntimeException.
 */
package com.galnovex.f4.schedule.exception;

/**
 * schedule程序异常
 *
 */
public class ScheduleException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ScheduleException(String message) {
		super(message);
	}

	public ScheduleException(Throwable cause) {
		super(cause);
	}

	public ScheduleException(String message, Throwable cause) {
		super(message, cause);
	}
}
