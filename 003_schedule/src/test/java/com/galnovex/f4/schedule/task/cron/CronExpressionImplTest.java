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
		String[] times = cron.parseCron("0 0 * * * ?");
		assertEquals(8, times.length);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date first = format.parse(times[0].substring(0, 19));
		assertTrue(first.after(new Date()));
		for (int i = 0; i < times.length; i++) {
			// every full hour, one after the other
			assertEquals(times[i], "00:00", times[i].substring(14, 19));
			assertEquals(first.getTime() + i * 3600000L, format.parse(times[i].substring(0, 19)).getTime());
		}
	}
}
