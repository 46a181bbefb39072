/*
 * Builds ActCtx through ActCtxInterceptor.preHandle, as a dispatcher would, and checks its typed
 * reads and writes over two session backends. The servlet-backed test covers scopes, trimming and
 * conversion of request parameters, date parsing, and the fall back to a default; the Redis-backed
 * test covers finding a user's session map through a JWT in a header, cookie or parameter, the
 * map's expiry, and requests with no claim, a signature under another key, or no token. Both end
 * with afterCompletion and check that the thread no longer has an ActCtx.
 */
package com.galnovex.f4.common.context;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.servlet.http.Cookie;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.SignatureVerificationException;
import com.galnovex.f4.common.TestDb;

/** ActCtx as ActCtxInterceptor builds it for a request, over the servlet session and over Redis. */
public class ActCtxTest {

	/**
	 * Every key under this prefix is deleted by pattern once the class is done.
	 */
	static final String PREFIX = "F4.CTX." + TestDb.SCHEMA + ".";
	static final String SESSION = ActCtx.SCOPE_SESSION;

	static RedissonClient redisson;

	@BeforeClass
	public static void connect() {
		Config config = new Config();
		// No database index is set, so cleanup deletes by prefix instead of flushing.
		config.useSingleServer().setAddress("redis://" + TestDb.REDIS_HOST + ":" + TestDb.REDIS_PORT);
		redisson = Redisson.create(config);
	}

	@AfterClass
	public static void close() {
		redisson.getKeys().deleteByPattern(PREFIX + "*");
		redisson.shutdown();
	}

	/** the interceptor's preHandle, as the DispatcherServlet calls it; the ActCtx it built */
	private static ActCtx begin(ActCtxInterceptor interceptor, MockHttpServletRequest request) throws Exception {
		// preHandle must return true for the request to go on; getInstance then gives the context
		// it bound to this thread.
		assertTrue(interceptor.preHandle(request, new MockHttpServletResponse(), null));
		return ActCtx.getInstance();
	}

	@Test
	public void overTheServletSessionWithTypedValuesAndDefaults() throws Exception {
		ActCtxInterceptor interceptor = new ActCtxInterceptor();
		MockHttpServletRequest request = new MockHttpServletRequest();
		// Padded, upper-case, blank and malformed values exercise trimming, booleans regardless of
		// case, and the defaults.
		request.setParameter("n", " 42 ");
		request.setParameter("flag", "TRUE");
		request.setParameter("blank", " ");
		request.setParameter("bad", "4x2");
		ActCtx ctx = begin(interceptor, request);
		assertSame(request, ctx.getRequest());
		// Unscoped setValue writes a request attribute and SESSION writes the HTTP session, as the
		// two asserts below show.
		ctx.setValue("day", "2024-02-03");
		ctx.setValue(SESSION, "at", "2024-02-03 04:05:06");
		ctx.setValue(SESSION, "count", 7);
		assertEquals("2024-02-03", request.getAttribute("day"));
		assertEquals(7, request.getSession().getAttribute("count"));

		// request scope: attributes, then parameters; a String as it is, other types trimmed and converted
		assertEquals(Integer.valueOf(42), ctx.getValue("n", Integer.class, null));
		assertEquals(Long.valueOf(42), ctx.getValue("n", Long.class, null));
		assertEquals(Float.valueOf(42), ctx.getValue("n", Float.class, null));
		assertEquals(Double.valueOf(42), ctx.getValue("n", Double.class, null));
		// Read as a String, the raw parameter keeps its spaces.
		assertEquals(" 42 ", ctx.getValue(ActCtx.SCOPE_REQUEST, "n", String.class, null));
		assertEquals(Boolean.TRUE, ctx.getValue("flag", Boolean.class, false));
		// Dates parse by their shape: a date alone here, date and time for the session value
		// below.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").parse("2024-02-03"), ctx.getValue("day", Date.class, null));
		// session scope: the session's values only
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-02-03 04:05:06"),
				ctx.getValue(SESSION, "at", Date.class, null));
		assertEquals(Long.valueOf(7), ctx.getValue(SESSION, "count", Long.class, null));
		// A request parameter is not visible in session scope.
		assertEquals("none", ctx.getValue(SESSION, "n", String.class, "none"));
		assertEquals(new HashSet<String>(Arrays.asList("at", "count")), ctx.keySet(SESSION));

		// the default: missing, blank, unparsable, a type it does not convert to, an unknown scope
		assertEquals(Integer.valueOf(-1), ctx.getValue("missing", Integer.class, -1));
		assertEquals("none", ctx.getValue("blank", String.class, "none"));
		assertEquals(Integer.valueOf(-1), ctx.getValue("bad", Integer.class, -1));
		// BigDecimal is not among the converted types, so the default comes back even though n
		// parses.
		assertEquals(BigDecimal.ONE, ctx.getValue("n", BigDecimal.class, BigDecimal.ONE));
		assertEquals("none", ctx.getValue("APPLICATION", "n", String.class, "none"));
		// A null key gives null rather than the default.
		assertNull(ctx.getValue(null, String.class, "none"));

		interceptor.afterCompletion(request, new MockHttpServletResponse(), null, null);
		// afterCompletion clears the context, so a later request on this thread starts without
		// one.
		assertNull(ActCtx.getInstance());
	}

	@Test
	public void overRedisAsTheUserOfTheJwt() throws Exception {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("redissonClient", redisson);
		params.put("redisKeyPrefix", PREFIX);
		params.put("ctxTimeout", "60");
		// uniqueUserId names the claim whose value keys the user's map, PREFIX plus the user id.
		params.put("uniqueUserId", "uid");
		params.put("jwtTokenName", "token");
		params.put("jwtSecret", "secret");
		ActCtxInterceptor interceptor = new ActCtxInterceptor();
		interceptor.setSessionClass(RedisSessionImpl.class);
		interceptor.setParams(params);
		// Unique per run, so keys left by an earlier run cannot satisfy the asserts.
		String user = "u" + System.nanoTime();
		String jwt = JWT.create().withClaim("uid", user).sign(Algorithm.HMAC256("secret"));

		// the token in the header: the session is the user's map, which holds the user id and expires
		MockHttpServletRequest byHeader = new MockHttpServletRequest();
		byHeader.addHeader("token", jwt);
		ActCtx ctx = begin(interceptor, byHeader);
		ctx.setValue(SESSION, "tenantId", "T1");
		ctx.setValue(SESSION, "count", 7);
		RMap<String, Object> map = redisson.getMap(PREFIX + user);
		assertEquals(user, map.get("uid"));
		assertEquals("T1", map.get("tenantId"));
		long ttl = map.remainTimeToLive();
		// ctxTimeout 60 gives a TTL of at most 60000 ms.
		assertTrue("expires within ctxTimeout: " + ttl, ttl > 0 && ttl <= 60000);

		// in a cookie or a parameter: the same session
		MockHttpServletRequest byCookie = new MockHttpServletRequest();
		byCookie.setCookies(new Cookie("token", jwt));
		assertEquals(Long.valueOf(7), begin(interceptor, byCookie).getValue(SESSION, "count", Long.class, null));
		MockHttpServletRequest byParameter = new MockHttpServletRequest();
		byParameter.setParameter("token", jwt);
		assertEquals("T1", begin(interceptor, byParameter).getValue(SESSION, "tenantId", String.class, null));

		// a token without the claim, or none: no session values, and nothing is written
		MockHttpServletRequest noClaim = new MockHttpServletRequest();
		noClaim.addHeader("token", JWT.create().withClaim("other", user).sign(Algorithm.HMAC256("secret")));
		assertEquals("none", begin(interceptor, noClaim).getValue(SESSION, "tenantId", String.class, "none"));
		// a token signed with another key is refused: it binds to no user's session
		MockHttpServletRequest forged = new MockHttpServletRequest();
		forged.addHeader("token", JWT.create().withClaim("uid", user).sign(Algorithm.HMAC256("other")));
		try {
			begin(interceptor, forged);
			fail("a token signed with another key was taken");
		} catch (InvocationTargetException e) {
			// preHandle builds the session by reflection, so the signature failure arrives wrapped
			// in InvocationTargetException.
			assertTrue(e.getCause() instanceof SignatureVerificationException);
		}
		MockHttpServletRequest noToken = new MockHttpServletRequest();
		ActCtx anonymous = begin(interceptor, noToken);
		// Without a token the write is not kept: the same context reads the default back, and the
		// user's map still holds T1.
		anonymous.setValue(SESSION, "tenantId", "T2");
		assertEquals("none", anonymous.getValue(SESSION, "tenantId", String.class, "none"));
		assertEquals("T1", map.get("tenantId"));
		interceptor.afterCompletion(noToken, new MockHttpServletResponse(), null, null);
		assertNull(ActCtx.getInstance());
	}
}
