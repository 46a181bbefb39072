package com.galnovex.f4.common;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Scanner;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The test hosts from scripts/services.sh (settings as -D properties, defaults in the root pom),
 * and Spring contexts over f4-test-db.xml.
 */
public final class TestDb {

	public static final String URL = System.getProperty("f4.jdbc.url",
			"jdbc:mysql://127.0.0.1:3306/f4test?useSSL=false&allowPublicKeyRetrieval=true&serverTimezone=UTC");
	public static final String USER = System.getProperty("f4.jdbc.user", "f4");
	public static final String PASSWORD = System.getProperty("f4.jdbc.password", "f4");
	/** the database named in URL: the default schema */
	public static final String SCHEMA = URL.replaceAll("^.*://[^/]*/([^?]*).*$", "$1");
	/** Redis and RabbitMQ from scripts/services.sh */
	public static final String REDIS_HOST = System.getProperty("f4.redis.host", "127.0.0.1");
	public static final int REDIS_PORT = Integer.getInteger("f4.redis.port", 6379);
	public static final String RABBIT_HOST = System.getProperty("f4.rabbit.host", "127.0.0.1");

	private TestDb() {
	}

	/**
	 * A context over f4-test-db.xml and the given extra files, with f4.def.* naming the beans
	 * "ds" and "txn" and the schema of URL.
	 */
	public static ClassPathXmlApplicationContext context(boolean multiTenant, String... extraXml) {
		System.setProperty("f4.jdbc.url", URL);
		System.setProperty("f4.jdbc.user", USER);
		System.setProperty("f4.jdbc.password", PASSWORD);
		System.setProperty("f4.multi.tenant", Boolean.toString(multiTenant));
		System.setProperty("f4.def.txn", "txn");
		System.setProperty("f4.def.ds", "ds");
		System.setProperty("f4.def.schema", SCHEMA);
		String[] files = new String[extraXml.length + 1];
		files[0] = "f4-test-db.xml";
		System.arraycopy(extraXml, 0, files, 1, extraXml.length);
		return new ClassPathXmlApplicationContext(files);
	}

	public static Connection connect() throws Exception {
		return DriverManager.getConnection(URL, USER, PASSWORD);
	}

	/** Runs each statement of SQL, separated by ';' */
	public static void exec(String... sql) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			for (String s : sql) {
				st.execute(s);
			}
		}
	}

	/** Creates schema (if missing) with the tables of the given classpath scripts, e.g. "sql/f4_common.sql" */
	public static void createSchema(String schema, String... scripts) throws Exception {
		try (Connection conn = connect(); Statement st = conn.createStatement()) {
			st.execute("create database if not exists `" + schema + "`");
			st.execute("use `" + schema + "`");
			for (String script : scripts) {
				try (InputStream in = TestDb.class.getClassLoader().getResourceAsStream(script);
						Scanner sc = new Scanner(in, StandardCharsets.UTF_8.name())) {
					for (String stmt : sc.useDelimiter("\\A").next().replaceAll("(?m)^--.*$", "").split(";")) {
						if (stmt.trim().length() > 0) {
							st.execute(stmt);
						}
					}
				}
			}
		}
	}
}
