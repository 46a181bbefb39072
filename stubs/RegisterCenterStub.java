/*
 * Stand-in for the two outside servers of service registration, which can't be had here:
 * - NGINX Plus's upstream_conf endpoint, as NginxPlusAgent calls it, at /upstream_conf:
 *   "?upstream=G" lists the servers of group G as lines "server A:P; # id=N" (" draining" after
 *   the id where set); "?add=&upstream=G&server=A:P" adds one ("&drain=" adds it draining) and
 *   answers its line; "?remove=&upstream=G&id=N" removes it and answers 200 with the rest, or 204
 *   when none is left;
 * - the register centre MicroServiceRegister calls, at /register and /unregister with
 *   microServiceName, host and port: adds host:port to, or removes it from, the upstream group
 *   named by microServiceName.
 * The groups live in memory only and every answer is computed from them. Serves on loopback;
 * start it with `java stubs/RegisterCenterStub.java <port>` (JDK 11 or later; port 0 takes a free
 * one). Its first line of output is the port it listens on.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class RegisterCenterStub {

	static class Server {
		int id;
		String address;
		boolean drain;

		String line() {
			return "server " + address + "; # id=" + id + (drain ? " draining" : "") + "\n";
		}
	}

	/** upstream groups by name; the server's single dispatcher thread is the only one to touch them */
	static final Map<String, List<Server>> groups = new HashMap<>();
	static final Map<String, Integer> nextIds = new HashMap<>();

	public static void main(String[] args) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
				Integer.parseInt(args[0])), 0);
		http.createContext("/upstream_conf", ex -> answer(ex, upstreamConf(params(ex))));
		http.createContext("/register", ex -> answer(ex, register(params(ex), true)));
		http.createContext("/unregister", ex -> answer(ex, register(params(ex), false)));
		http.start();
		System.out.println(http.getAddress().getPort());
	}

	/** @return {status, body} */
	static Object[] upstreamConf(Map<String, String> p) {
		String group = p.get("upstream");
		if (group == null) {
			return new Object[] { 400, "upstream is required\n" };
		}
		if (p.containsKey("add")) {
			return new Object[] { 200, add(group, p.get("server"), p.containsKey("drain")).line() };
		}
		if (p.containsKey("remove")) {
			Server s = find(group, p.get("id"), null);
			if (s == null) {
				return new Object[] { 404, "no server id=" + p.get("id") + " in upstream " + group + "\n" };
			}
			groups.get(group).remove(s);
			String rest = lines(group);
			return new Object[] { rest.isEmpty() ? 204 : 200, rest };
		}
		return new Object[] { 200, lines(group) };
	}

	static Object[] register(Map<String, String> p, boolean register) {
		String group = p.get("microServiceName");
		if (group == null || p.get("host") == null || p.get("port") == null) {
			return new Object[] { 400, "microServiceName, host and port are required\n" };
		}
		String address = p.get("host") + ":" + p.get("port");
		Server s = find(group, null, address);
		if (register) {
			return new Object[] { 200, (s != null ? s : add(group, address, false)).line() };
		}
		if (s == null) {
			return new Object[] { 404, address + " is not registered in " + group + "\n" };
		}
		groups.get(group).remove(s);
		return new Object[] { 200, lines(group) };
	}

	static Server add(String group, String address, boolean drain) {
		Server s = new Server();
		s.id = nextIds.merge(group, 1, Integer::sum) - 1;
		s.address = address;
		s.drain = drain;
		groups.computeIfAbsent(group, g -> new ArrayList<>()).add(s);
		return s;
	}

	static Server find(String group, String id, String address) {
		for (Server s : groups.getOrDefault(group, new ArrayList<>())) {
			if (String.valueOf(s.id).equals(id) || s.address.equals(address)) {
				return s;
			}
		}
		return null;
	}

	static String lines(String group) {
		StringBuilder sb = new StringBuilder();
		for (Server s : groups.getOrDefault(group, new ArrayList<>())) {
			sb.append(s.line());
		}
		return sb.toString();
	}

	static Map<String, String> params(HttpExchange ex) throws UnsupportedEncodingException {
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			p.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return p;
	}

	static void answer(HttpExchange ex, Object[] reply) throws IOException {
		byte[] body = ((String) reply[1]).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders((Integer) reply[0], body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
