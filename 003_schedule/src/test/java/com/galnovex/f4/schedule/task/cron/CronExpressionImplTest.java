/*
 * Checks CronExpressionImpl. validateCron returns true for a valid expression and throws
 * ScheduleException for null, blank or unparsable ones. parseCron returns the next eight fire
 * times as formatted strings.
 */
package com.galnovex.f4.schedule.task.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

import com.galnovex.f4.schedule.exception.ScheduleException;

public class CronExpressionImplTest {

	private final CronExpressionImpl cron = new CronExpressionImpl();

	@Test
	public void validateAcceptsAValidExpressionAndRefusesBlankAndUnparsable() {
		assertTrue(cron.validateCron("5/10 * * * * ?"));
		// 61 is outside the seconds field's range of 0 to 59, so the expression cannot be parsed.
		for (String bad : new String[] { null, "  ", "61 * * * * ?" }) {
			try {
				cron.validateCron(bad);
				fail("accepted " + bad);
			} catch (ScheduleException expected) {
			}
		}
	}

	@Test
	public void parseGivesTheNextEightFireTimesInOrder() throws Exception {
		Date before = new Date();
		String[] times = cron.parseCron("30 0 * * * ?");
		assertEquals(8, times.length);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		long first = format.parse(times[0]).getTime();
		// The first fire time must come after the moment taken before the call and within one hour
		// of it.
		assertTrue(first > before.getTime() && first <= before.getTime() + 3600000L);
		for (int i = 0; i < times.length; i++) {
			// 30 s past every full hour, one after the other, no milliseconds
			String expected = format.format(new Date(first + i * 3600000L));
			assertTrue(expected, expected.endsWith(":00:30.000"));
			assertEquals(expected, times[i]);
		}
	}
}
