/*
 * Checks that SchCollector and SchBalancerCollector both read the active plan ids from
 * F4_TRIGGER_TASK. Both are loaded from a context built on the test database. With no rows each
 * returns null; after three rows are inserted, each returns the ids of the rows with status 1.
 */
package com.galnovex.f4.schedule.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.galnovex.f4.common.TestDb;

/**
 * SchCollector and SchBalancerCollector (through scheduleService's NodeService) over the rows of
 * F4_TRIGGER_TASK.
 */
public class SchCollectorTest {

	@Test
	public void bothCollectorsGiveTheActivePlanIdsAndNothingWithoutThem() throws Exception {
		// The table is emptied first so that both collectors start from no rows.
		TestDb.exec("delete from F4_TRIGGER_TASK");
		try (ClassPathXmlApplicationContext ctx = TestDb.context(false, "sch-collector-test.xml")) {
			SchCollector sch = ctx.getBean(SchCollector.class);
			SchBalancerCollector schBalancer = ctx.getBean(SchBalancerCollector.class);
			assertNull(sch.getData());
			assertNull(schBalancer.getData());

			try (Connection conn = TestDb.connect();
					PreparedStatement ps = conn.prepareStatement(
							"insert into F4_TRIGGER_TASK (task_plan_id, status) values (?, ?)")) {
				// Two rows have status 1 and one has status 0. Only the first two count as active.
				for (Object[] plan : new Object[][] { { "plan-on-1", 1 }, { "plan-on-2", 1 }, { "plan-off", 0 } }) {
					ps.setObject(1, plan[0]);
					ps.setObject(2, plan[1]);
					ps.executeUpdate();
				}
			}
			HashSet<String> active = new HashSet<String>(Arrays.asList("plan-on-1", "plan-on-2"));
			assertEquals(active, sch.getData());
			assertEquals(active, schBalancer.getData());
		} finally {
			// The table is emptied again even if an assertion fails.
			TestDb.exec("delete from F4_TRIGGER_TASK");
		}
	}
}
