/*
 * On startup, builds a log directory path from the optional APP_LOG_ROOT init parameter, the
 * server instance name and the web app context path. It publishes that path as the APP_LOG_ROOT
 * system property and then configures log4j from /log4j.properties on the classpath. On shutdown
 * it cancels the static report timers of RequestListener and SessionListener so their threads end
 * with the application.
 */
package com.galnovex.f4.mvc.listener;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Properties;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.PropertyConfigurator;

public class ContextListener implements ServletContextListener {

	/**
	 * 加载log4j配置文件的时候会照顾系统环境配置, 使用项目名和系统的名字来确定地址
	 * 
	 * 在其他调用处使用System.getProperty来动态获取设置的目录
	 */
	@Override
	public void contextInitialized(ServletContextEvent sce) {

		String logRoot = getContextPath(sce);

		// If both runtime checks match, the WAS name wins because it is assigned last. If neither
		// matches, logRoot stays the context path alone.
		if (inTomcat()) {// Tomcat运行时
			logRoot = getTomcatLogRoot() + File.separator + getContextPath(sce);
		}
		if (inWas()) {// WAS运行时
			logRoot = getWasLogRoot() + File.separator + getContextPath(sce);
		}

		// Example: with no init parameter, catalina.base "/opt/srv/base1" and context path
		// "/shop", logRoot becomes "base1/shop" and then "./base1/shop" on a Unix file system.
		String prefix = sce.getServletContext().getInitParameter("APP_LOG_ROOT");
		if (prefix == null || prefix.trim().length() == 0)
			prefix = ".";
		// A prefix that already ends with a separator is not given a second one.
		if (!prefix.endsWith("/") && !prefix.endsWith("\\"))
			logRoot = prefix + File.separator + logRoot;
		else
			logRoot = prefix + logRoot;

		// 将日志根路径设置到系统属性中, 供日志配置读取
		System.setProperty("APP_LOG_ROOT", logRoot);

		// 加载log4j的配置文件
		// ====================== for log4j ======================
		try (InputStream in = getClass().getResourceAsStream("/log4j.properties")) {
			Properties props = new Properties();
			props.load(in);
			PropertyConfigurator.configure(props);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		// ====================== for log4j ======================
	}

	@Override
	public void contextDestroyed(ServletContextEvent sce) {
		// A timer is null when its listener was never constructed.
		if (RequestListener.timer != null)
			RequestListener.timer.cancel();
		if (SessionListener.timer != null)
			SessionListener.timer.cancel();
	}

	/**
	 * 判断是不是在Tomcat中
	 */
	private boolean inTomcat() {
		String tmp = System.getProperty("catalina.base");
		return (tmp != null && tmp.trim().length() > 0) ? true : false;
	}

	/**
	 * 判断是不是在WAS中
	 */
	private boolean inWas() {
		// 是不是Websphere
		String tmp = System.getProperty("server.root", "").toLowerCase();
		// The check ignores case and tests three install-root properties in turn; the first that
		// contains "websphere" settles the answer.
		if (tmp.indexOf("websphere") > 0)
			return true;

		tmp = System.getProperty("was.install.root", "").toLowerCase();
		if (tmp.indexOf("websphere") > 0)
			return true;

		tmp = System.getProperty("user.install.root", "").toLowerCase();
		if (tmp.indexOf("websphere") > 0)
			return true;

		return false;
	}

	/**
	 * 获取Tomcat的名字
	 */
	private String getTomcatLogRoot() {
		// Called only after inTomcat has found the property set. It keeps the last path segment,
		// splitting on "/" before "\\", so "/opt/srv/base1" gives "base1".
		String sname = System.getProperty("catalina.base");
		if (sname.lastIndexOf("/") >= 0)
			sname = sname.substring(sname.lastIndexOf("/") + 1);
		else if (sname.lastIndexOf("\\") >= 0)
			sname = sname.substring(sname.lastIndexOf("\\") + 1);
		return sname;
	}

	/**
	 * 获取WAS的名字
	 */
	private String getWasLogRoot() {
		try {
			// The server name is looked up by reflection, so this class loads without WebSphere
			// libraries; any failure prints the trace and returns null.
			Class<?> clz = Class.forName("com.ibm.websphere.runtime.ServerName");
			Method mth = clz.getMethod("getDisplayName");
			return (String) mth.invoke(null);
		} catch (Throwable e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取项目名称, 即/{ContextPath}
	 */
	private String getContextPath(ServletContextEvent ev) {
		String ctxPath = null;
		// Any Throwable from getContextPath, including a linkage error, falls back to the
		// context's display name.
		try {
			ctxPath = ev.getServletContext().getContextPath();
		} catch (Throwable e) {
			ctxPath = ev.getServletContext().getServletContextName();
		}

		// The root context "" becomes "default". Slashes are removed ("/a/b" gives "ab"), and the
		// rest is URL-encoded so the name is usable as a directory.
		if (ctxPath == null || ctxPath.trim().length() == 0)
			ctxPath = "default";
		else {
			ctxPath = ctxPath.replaceAll("/", "");
			try {
				ctxPath = URLEncoder.encode(ctxPath, "UTF-8");
			} catch (Throwable e) {
			}
		}
		return ctxPath;
	}

}
