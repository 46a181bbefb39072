/*
 * Starts the example application through ExampleApp.start() against the test database. It calls
 * /note/add over HTTP and then checks two effects: the ACL answer cached in Redis, and the
 * committed note read back through a separate JDBC connection. Tomcat is stopped and the note
 * deleted in a finally block.
 */
package com.galnovex.f4.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Scanner;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.Test;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.acl.impl.AclManagerImpl;

/** The example application started as its launcher starts it, on a free loopback port. */
public class ExampleAppTest {

	@Test
	public void answersThroughTheAclInterceptorAndTheTransactionAspect() throws Exception {
		TestDb.createSchema(TestDb.SCHEMA, "sql/example.sql");
		// Binding port 0 on loopback picks a free port. The socket is closed before Tomcat binds
		// the same port.
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("f4.http.port", Integer.toString(free.getLocalPort()));
		}
		// These properties are set before start() runs. start() copies a value from
		// f4-example.properties only when the system property is unset, so these values win.
		System.setProperty("f4.jdbc.url", TestDb.URL);
		System.setProperty("f4.jdbc.user", TestDb.USER);
		System.setProperty("f4.jdbc.password", TestDb.PASSWORD);
		System.setProperty("f4.def.schema", TestDb.SCHEMA);
		String text = "note " + System.nanoTime();

		Tomcat tomcat = ExampleApp.start();
		try {
			WebApplicationContext app = WebApplicationContextUtils.getRequiredWebApplicationContext(
					((Context) tomcat.getHost().findChild("")).getServletContext());
			AclManagerImpl acl = app.getBean(AclManagerImpl.class);
			String answerKey = "F4.ACL..anonymous_/note/add";
			// The cached answer is deleted first, so a value found later must have been written by
			// this request.
			acl.getResultCache().delete(answerKey);

			HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("f4.http.port")
					+ "/note/add?text=" + URLEncoder.encode(text, "UTF-8")).openConnection();
			assertEquals(200, http.getResponseCode());
			String id;
			try (InputStream in = http.getInputStream(); Scanner body = new Scanner(in, StandardCharsets.UTF_8.name())) {
				// The delimiter "\\A" makes next() return the whole response body, which is the id
				// of the new note.
				id = body.useDelimiter("\\A").next();
			}

			// the ACL interceptor asked the manager for the anonymous user, which keeps the answer in Redis
			assertEquals(Boolean.TRUE, acl.getResultCache().opsForValue().get(answerKey));
			// the aspect committed the note: another connection reads it under the id answered
			try (Connection conn = TestDb.connect();
					PreparedStatement ps = conn.prepareStatement("select TEXT from EXAMPLE_NOTE where ID = ?")) {
				ps.setLong(1, Long.parseLong(id));
				try (ResultSet rs = ps.executeQuery()) {
					assertTrue(rs.next());
					assertEquals(text, rs.getString(1));
				}
			}
		} finally {
			tomcat.stop();
			tomcat.destroy();
			// The cleanup deletes by the note text, which includes System.nanoTime() and so
			// targets only this test's row.
			try (Connection conn = TestDb.connect();
					PreparedStatement ps = conn.prepareStatement("delete from EXAMPLE_NOTE where TEXT = ?")) {
				ps.setString(1, text);
				ps.executeUpdate();
			}
		}
	}
}
