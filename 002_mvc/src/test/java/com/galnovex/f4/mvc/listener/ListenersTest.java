/*
 * Drives the web listeners the way a servlet container would, with mock contexts, requests and
 * sessions. The tests check three things: the log root and log4j setup done by ContextListener,
 * the per-URI timing report that RequestListener's timer task writes to System.err, and
 * SessionListener's live session count. Private state is read or seeded through
 * ReflectionTestUtils, and the report timers are stopped once after all tests.
 */
package com.galnovex.f4.mvc.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletRequestEvent;
import javax.servlet.http.HttpSessionEvent;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.junit.AfterClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.util.ReflectionTestUtils;

/** The web listeners as the servlet container calls them. */
public class ListenersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One mock servlet context, shared by the request events and sessions within a test.
	 */
	private final MockServletContext servletContext = new MockServletContext();

	/** stops the listeners' report timers, as at the application's end */
	@AfterClass
	public static void stopTimers() {
		new ContextListener().contextDestroyed(null);
	}

	@Test
	public void contextListenerSetsTheLogRootAndConfiguresLog4j() throws Exception {
		File logs = tmp.newFolder("logs");
		// With catalina.base ending in "node1" and context path "/shop/admin", the expected root
		// is logs/node1/shopadmin.
		System.setProperty("catalina.base", tmp.newFolder("tc", "node1").getPath());
		servletContext.setContextPath("/shop/admin");
		servletContext.addInitParameter("APP_LOG_ROOT", logs.getPath());
		try {
			new ContextListener().contextInitialized(new ServletContextEvent(servletContext));
			File root = new File(logs, "node1" + File.separator + "shopadmin");
			assertEquals(root.getPath(), System.getProperty("APP_LOG_ROOT"));

			// nanoTime makes the line unique, so an older log file can't satisfy the check.
			String line = "configured " + System.nanoTime();
			Logger.getLogger(ListenersTest.class).info(line);
			String log = new String(Files.readAllBytes(new File(root, "f4.log").toPath()), StandardCharsets.UTF_8);
			assertTrue(log, log.contains(line));
		} finally {
			// Resets log4j and the properties, so later tests don't keep logging into a removed
			// temporary folder.
			LogManager.resetConfiguration();
			System.clearProperty("catalina.base");
			System.clearProperty("APP_LOG_ROOT");
		}
	}

	@Test
	public void requestListenerReportsCountMinAvgMaxPerUri() throws Exception {
		RequestListener listener = new RequestListener();
		// The sleeps make /a take at least 5 and 40 ms, and /b near 0.
		request(listener, "/a", 5);
		request(listener, "/a", 40);
		request(listener, "/b", 0);
		// an entry the timer takes before its first request is counted
		RequestListener.ReqData fresh = listener.new ReqData();
		fresh.uri = "/new";
		((Map<String, RequestListener.ReqData>) ReflectionTestUtils.getField(listener, "xmap")).put(fresh.uri, fresh);

		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The report goes to System.err, which is captured here and restored in finally.
		System.setErr(new PrintStream(out, true, "UTF-8"));
		try {
			listener.new ReqTimerTask().run();
		} finally {
			System.setErr(err);
		}
		String report = out.toString("UTF-8");
		// Captures count, min, avg and max before the URI, with the line ending in CRLF.
		Matcher a = Pattern.compile(" (\\d+) +(\\d+) +(\\d+) +(\\d+) +/a\r\n").matcher(report);
		assertTrue(report, a.find());
		long count = Long.parseLong(a.group(1));
		long min = Long.parseLong(a.group(2));
		long avg = Long.parseLong(a.group(3));
		long max = Long.parseLong(a.group(4));
		assertEquals(2, count);
		// With two samples, min and max are those samples, so avg is their mean in integer
		// division, e.g. 6 and 41 give 23.
		assertTrue(report, 5 <= min && min <= avg && avg <= max && max >= 40 && avg == (min + max) / 2);
		assertTrue(report, Pattern.compile(" 1 +\\d+ +\\d+ +\\d+ +/b\r\n").matcher(report).find());
		// /new reports count 0 and avg 0, whatever its min and max are.
		assertTrue(report, Pattern.compile(" 0 +\\S+ +0 +\\S+ +/new\r\n").matcher(report).find());
	}

	private void request(RequestListener listener, String uri, long millis) throws InterruptedException {
		ServletRequestEvent event = new ServletRequestEvent(servletContext, new MockHttpServletRequest("GET", uri));
		listener.requestInitialized(event);
		// The sleep between the two events sets the elapsed time the listener records.
		Thread.sleep(millis);
		listener.requestDestroyed(event);
	}

	@Test
	public void sessionListenerCountsSessionsUpAndDown() {
		SessionListener listener = new SessionListener();
		MockHttpSession first = new MockHttpSession(servletContext);
		listener.sessionCreated(new HttpSessionEvent(first));
		listener.sessionCreated(new HttpSessionEvent(new MockHttpSession(servletContext)));
		listener.sessionDestroyed(new HttpSessionEvent(first));
		// Two sessions created and one destroyed leave a count of 1 in the private field "scount".
		assertEquals(1, ((AtomicLong) ReflectionTestUtils.getField(listener, "scount")).get());
	}
}
