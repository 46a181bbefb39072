/*
 * Checks service registration against a register center that runs as a separate Java process,
 * started once for the whole class. startCenter launches the process and builds the base URL from
 * the port it prints. Each test then reaches the center over HTTP on the loopback address, either
 * directly through NginxPlusAgent or through MicroServiceRegister deployed in an embedded Tomcat.
 * The tests use different upstream groups ("web", "dup", "gone", "f4-svc"), so they can share one
 * center. stopCenter ends the process after the last test.
 */
package com.galnovex.f4.common.msreg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockServletConfig;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.f4.common.msreg.center.MicroServiceInfo;
import com.galnovex.f4.common.msreg.center.NginxPlusAgent;
import com.galnovex.f4.common.msreg.client.MicroServiceRegister;

/** NginxPlusAgent and MicroServiceRegister against the stand-in stubs/RegisterCenterStub.java */
public class ServiceRegistrationTest {

	/**
	 * Loopback address in text form, resolved once; the center URL and every host the tests add
	 * are built on it.
	 */
	private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();
	private static Process center;
	/**
	 * Center URL without a trailing slash: the agent is given base + "/upstream_conf", the servlet
	 * base + "/".
	 */
	private static String base;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startCenter() throws Exception {
		// Runs the java launcher of the JVM running the tests on a single source file, whose
		// relative path is resolved against the working directory. The tests must therefore start
		// from the module directory. Center errors go to the test output through the inherited
		// stderr.
		center = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"../stubs/RegisterCenterStub.java", "0").redirectError(Redirect.INHERIT).start();
		// Blocks until the center prints its first line, which is read as its port; null means the
		// process closed its output before printing anything.
		String port = new BufferedReader(new InputStreamReader(center.getInputStream())).readLine();
		assertNotNull("stand-in did not start", port);
		base = "http://" + LOOPBACK + ":" + port;
	}

	@AfterClass
	public static void stopCenter() throws Exception {
		// destroy only requests termination, so waitFor holds the class teardown until the process
		// has exited.
		center.destroy();
		center.waitFor();
	}

	@Test
	public void agentAddsListsAndRemovesTheServersOfAGroup() throws Exception {
		NginxPlusAgent agent = new NginxPlusAgent(base + "/upstream_conf");
		String a = agent.add("web", LOOPBACK, "8081");
		String b = agent.add("web", LOOPBACK, "8082");
		// Two ports in one group must get two distinct ids.
		assertNotEquals(a, b);

		List<MicroServiceInfo> servers = agent.list("web");
		assertEquals(2, servers.size());
		// The listing keeps the order of addition, so index 0 is the 8081 server.
		assertEquals(LOOPBACK + ":8081", servers.get(0).getServer());
		assertEquals(a, servers.get(0).getId());
		assertEquals(b, servers.get(1).getId());

		// remove reports true whether servers remain afterwards or not.
		assertTrue(agent.remove("web", a)); // 200 with the rest
		servers = agent.list("web");
		assertEquals(1, servers.size());
		assertEquals(b, servers.get(0).getId());
		assertTrue(agent.remove("web", b)); // 204, none left
		assertTrue(agent.list("web").isEmpty());
	}

	@Test
	public void sameServerKeepsItsIdAndDrainingIsRead() throws Exception {
		NginxPlusAgent agent = new NginxPlusAgent(base + "/upstream_conf");
		String a = agent.add("dup", LOOPBACK, "8081");
		// Adding the same host:port to the same group again returns the id it already has instead
		// of a second entry.
		assertEquals(a, agent.add("dup", LOOPBACK, "8081"));
		// Adds a draining server with a raw GET on the center, passing an empty drain parameter;
		// opening and closing the stream is enough to send the request.
		new URL(base + "/upstream_conf?add=&upstream=dup&server=" + LOOPBACK + ":8082&drain=").openStream().close();

		List<MicroServiceInfo> servers = agent.list("dup");
		assertEquals(2, servers.size());
		assertEquals(a, servers.get(0).getId());
		assertFalse(servers.get(0).isDrain());
		assertEquals(LOOPBACK + ":8082", servers.get(1).getServer());
		assertNotEquals(a, servers.get(1).getId());
		assertTrue(servers.get(1).isDrain());
	}

	@Test
	public void removingAnUnknownIdThrowsWithTheReply() throws Exception {
		NginxPlusAgent agent = new NginxPlusAgent(base + "/upstream_conf");
		String id = agent.add("gone", LOOPBACK, "8081");
		agent.remove("gone", id);
		// A second remove of an id the first call deleted must fail, and its message must name
		// both the id and the group, e.g. "id=<id> in upstream gone".
		Exception e = assertThrows(Exception.class, () -> agent.remove("gone", id));
		assertTrue(e.getMessage(), e.getMessage().contains("id=" + id + " in upstream gone"));
	}

	@Test
	public void registerServletRegistersReportsAndUnregistersInTomcat() throws Exception {
		int port;
		// Binds port 0 to get a free port number, then closes the socket so Tomcat can bind that
		// number itself.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(tmp.getRoot().getPath());
		tomcat.setPort(port);
		// The connector listens only on loopback, which is why the report below is fetched from
		// LOOPBACK.
		tomcat.getConnector().setProperty("address", LOOPBACK);
		Context ctx = tomcat.addContext("", null);
		Wrapper w = Tomcat.addServlet(ctx, "msreg", MicroServiceRegister.class.getName());
		w.addInitParameter("microServiceName", "f4-svc");
		w.addInitParameter("registerCenterUrl", base + "/");
		// Load-on-startup makes Tomcat call the servlet's init during start(), so the registration
		// already exists when list runs after start returns.
		w.setLoadOnStartup(1);
		ctx.addServletMappingDecoded("/msreg", "msreg");
		NginxPlusAgent agent = new NginxPlusAgent(base + "/upstream_conf");
		// Truncated to whole seconds because startAt is printed to the second, e.g. 1700000000987
		// ms becomes 1700000000000.
		long before = System.currentTimeMillis() / 1000 * 1000;
		tomcat.start();
		try {
			List<MicroServiceInfo> servers = agent.list("f4-svc");
			assertEquals(1, servers.size());
			String[] hostPort = servers.get(0).getServer().split(":");
			// The registered port is Tomcat's connector port, compared as text.
			assertEquals(String.valueOf(port), hostPort[1]);
			InetAddress host = InetAddress.getByName(hostPort[0]);
			// The registered host must belong to a local network interface and must not be
			// loopback, even though the connector itself listens only on loopback.
			assertNotNull(NetworkInterface.getByInetAddress(host));
			assertFalse(host.isLoopbackAddress());

			// A GET on the servlet's mapping returns a JSON report, read here into a plain Map.
			Map<?, ?> report = new ObjectMapper().readValue(new URL("http://" + LOOPBACK + ":" + port + "/msreg"), Map.class);
			assertEquals("f4-svc", report.get("microServiceName"));
			assertEquals(hostPort[0], report.get("host"));
			assertEquals(hostPort[1], report.get("port"));
			Date startAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse((String) report.get("startAt"));
			assertTrue(startAt.getTime() >= before && startAt.getTime() <= System.currentTimeMillis());
		} finally {
			tomcat.stop();
			tomcat.destroy();
		}
		// Stopping and destroying Tomcat must remove the registration, so the group is empty
		// afterwards.
		assertTrue(agent.list("f4-svc").isEmpty());
	}

	@Test
	public void missingInitParametersFailInit() {
		MockServletConfig noCenter = new MockServletConfig();
		noCenter.addInitParameter("microServiceName", "f4-svc");
		// Without registerCenterUrl, init wraps the failure in a ServletException whose cause
		// carries the message.
		ServletException e = assertThrows(ServletException.class, () -> new MicroServiceRegister().init(noCenter));
		assertTrue(e.getCause().getMessage().startsWith("invalid init parameter"));
		MockServletConfig noName = new MockServletConfig();
		noName.addInitParameter("registerCenterUrl", base + "/");
		// A name of only whitespace is refused just like a missing name.
		noName.addInitParameter("microServiceName", " ");
		e = assertThrows(ServletException.class, () -> new MicroServiceRegister().init(noName));
		assertTrue(e.getCause().getMessage().startsWith("invalid init parameter"));
	}
}
