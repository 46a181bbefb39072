/*
 * Times HTTP requests from requestInitialized to requestDestroyed, using a start time held per
 * thread, and keeps count, total, min and max for each URI in a concurrent map. A static Timer
 * runs ReqTimerTask every 300 s. The task swaps in an empty map and logs the interval's figures.
 * It then merges them into a day map, logs that too, and starts a new day map when the day of the
 * month changes. The timing assumes the container calls both callbacks on the same thread.
 */
package com.galnovex.f4.mvc.listener;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestListener implements ServletRequestListener {
	public static final long OUT_INTERVAL = 300 * 1000;
	private static final Logger logger = LoggerFactory.getLogger(RequestListener.class);
	private Map<String, ReqData> dayMap = new HashMap<String, ReqData>();
	private Map<String, ReqData> xmap = new ConcurrentHashMap<String, ReqData>();
	private ThreadLocal<Long> st = new ThreadLocal<Long>();
	static Timer timer = null;
	/**
	 * Arguments are indexed so that the URI (%1$) prints in the last column; the title takes
	 * strings, and the rows take numbers with matching widths.
	 */
	private String msgTitle = "#%2$11s %3$12s %4$12s %5$12s    %1$s\r\n";
	private String msgfmt = "%2$12d %3$12d %4$12d %5$12d    %1$s\r\n";

	public RequestListener() {
		synchronized (this) {
			// Starts the report timer when none exists yet; the first report comes 300 s after
			// startup, then one every 300 s.
			if (timer == null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new ReqTimerTask(), OUT_INTERVAL, OUT_INTERVAL);
			}
		}

		logger.info("{} start up success!", getClass().getSimpleName());
	}

	@Override
	public void requestDestroyed(ServletRequestEvent ev) {
		String uri = ((HttpServletRequest) ev.getServletRequest()).getRequestURI();
		ReqData dt = xmap.get(uri);
		// The check is repeated under the map lock, so that concurrent first requests for one URI
		// share a single ReqData.
		if (dt == null) {
			synchronized (xmap) {
				if (!xmap.containsKey(uri)) {
					dt = new ReqData();
					dt.uri = uri;
					xmap.put(uri, dt);
				} else {
					dt = xmap.get(uri);
				}
			}
		}

		// Elapsed milliseconds since requestInitialized stored the start on this thread.
		long t = System.currentTimeMillis() - st.get();
		dt.count.getAndIncrement();
		dt.useTime.getAndAdd(t);
		// count and useTime are atomic, but min and max are plain longs, so they are updated under
		// the entry's own lock.
		synchronized (dt) {
			if (t > dt.max)
				dt.max = t;
			if (t < dt.min)
				dt.min = t;
		}
	}

	@Override
	public void requestInitialized(ServletRequestEvent ev) {
		st.set(System.currentTimeMillis());
	}

	class ReqData {
		String uri;
		AtomicLong count = new AtomicLong(0);
		AtomicLong useTime = new AtomicLong(0);
		/**
		 * These starting values make the first sample set both min and max.
		 */
		long min = Long.MAX_VALUE;
		long max = Long.MIN_VALUE;

		@Override
		public String toString() {
			// Average is integer division: 3 requests totalling 250 ms report 83. An entry the timer
			// takes before its first request is counted has count 0 and reports an average of 0.
			return String.format(msgfmt, uri, count.get(), min, useTime.get() / Math.max(count.get(), 1), max);
		}
	}

	class ReqTimerTask extends TimerTask {

		Date lastDate = new Date();

		@Override
		public void run() {
			Map<String, ReqData> tmp = null;
			// New requests go to the fresh map while the old one is reported and merged.
			synchronized (xmap) {
				tmp = xmap;
				xmap = new ConcurrentHashMap<String, ReqData>();
			}
			StringBuilder sbd = new StringBuilder();
			sbd.append("\r\n#Report : " + OUT_INTERVAL / 1000 + "s \r\n");
			sbd.append(String.format(msgTitle, "ACTION", "COUNT", "MIN(ms)", "AVG(ms)", "MAX(ms)"));
			for (ReqData dt : tmp.values()) {
				sbd.append(dt.toString());
			}
			sbd.append("#---------------------------------------------------------------------");
			logger.info(sbd.toString());

			ReqData rd = null;
			// An interval entry for a URI not yet seen today is reused as the day entry itself;
			// later intervals add their count and time into it, and widen its min and max.
			for (ReqData dt : tmp.values()) {
				rd = dayMap.get(dt.uri);
				if (rd == null) {
					rd = dt;
					dayMap.put(rd.uri, rd);
				} else {
					rd.count.getAndAdd(dt.count.get());
					rd.useTime.getAndAdd(dt.useTime.get());
					if (dt.min < rd.min)
						rd.min = dt.min;
					if (dt.max > rd.max)
						rd.max = dt.max;
				}
			}

			sbd.setLength(0);
			sbd.append("\r\n#Report : DAY \r\n");
			sbd.append(String.format(msgTitle, "ACTION", "COUNT", "MIN(ms)", "AVG(ms)", "MAX(ms)"));
			for (ReqData dt : dayMap.values()) {
				sbd.append(dt.toString());
			}
			sbd.append("#---------------------------------------------------------------------");
			logger.info(sbd.toString());

			// The first run on a new day still logs and merges into the old day map, and only then
			// replaces it.
			if (new Date().getDate() != lastDate.getDate()) {
				dayMap = new HashMap<String, RequestListener.ReqData>();
			}
			lastDate = new Date();
		}
	}
}
