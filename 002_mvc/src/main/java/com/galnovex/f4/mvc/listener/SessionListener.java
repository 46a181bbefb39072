/*
 * Counts live sessions with an atomic counter, raised on creation and lowered on destruction. A
 * static Timer logs the count every 60 s, starting 60 s after the first listener is built.
 * ContextListener cancels the timer on shutdown.
 */
package com.galnovex.f4.mvc.listener;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统计在线Session数, 定时输出到日志
 */
public class SessionListener implements HttpSessionListener {
	public static final long OUT_INTERVAL = 60 * 1000;// 一分钟分析一次在线人数
	private static final Logger logger = LoggerFactory.getLogger(SessionListener.class);
	private AtomicLong scount = new AtomicLong(0);
	static Timer timer = null;

	public SessionListener() {
		synchronized (this) {
			if (timer == null) {
				timer = new Timer();
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// The task reads the counter of the listener instance that created the
						// timer.
						logger.info("online user {}", scount.get());
					}
				}, OUT_INTERVAL, OUT_INTERVAL);
			}
		}

		logger.info("{} start up success !", getClass().getSimpleName());
	}

	@Override
	public void sessionCreated(HttpSessionEvent ev) {
		scount.getAndIncrement();
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent ev) {

		scount.getAndDecrement();
	}
}
