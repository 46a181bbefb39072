/*
 * Exercises the access-control stack against a real Redis database: AclManagerImpl alone,
 * AclManagerImpl and AclManagerRedissonImpl caching in Redis, and both interceptors in front of a
 * MockMvc handler. A counting provider grants one path to one user, so its call count shows
 * whether a manager answered from cache or looked up afresh. Each test starts with the Redis
 * database flushed. cachesAndCleans holds the key layout both managers share, and outcomes holds
 * the HTTP answers both interceptors share; the two interceptor tests differ only in how the user
 * and tenant reach the session.
 */
package com.galnovex.f4.common.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.client.codec.StringCodec;
import org.redisson.config.Config;
import org.redisson.spring.data.connection.RedissonConnectionFactory;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.RequestPostProcessor;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.galnovex.f4.common.TestDb;
import com.galnovex.f4.common.acl.impl.AclManagerImpl;
import com.galnovex.f4.common.acl.impl.AclManagerRedissonImpl;
import com.galnovex.f4.common.acl.impl.NoControlProvider;
import com.galnovex.f4.common.acl.impl.PrepareResourceImpl;
import com.galnovex.f4.common.acl.interceptor.AclInterceptor;
import com.galnovex.f4.common.acl.interceptor.AclRedisInterceptor;
import com.galnovex.f4.common.context.ActCtxInterceptor;
import com.galnovex.f4.common.context.RedisSessionImpl;

public class AclTest {

	/**
	 * A Redis database of these tests alone: they flush it before and after.
	 */
	static final int REDIS_DB = Integer.getInteger("f4.acl.redis.db", 5);
	/**
	 * Tenant derived from the test schema, so a schema f4test gives f4test_acl and cache keys
	 * under F4.ACL.f4test_acl.
	 */
	static final String TENANT = TestDb.SCHEMA + "_acl";
	/**
	 * Paths the interceptors skip; the lib.JS request in outcomes is expected to be skipped too,
	 * so the match must ignore case.
	 */
	static final String EXCLUDE = ".*\\.(js|css)";

	/**
	 * One client for the class, opened on REDIS_DB before the tests and shut down after them.
	 */
	static RedissonClient redisson;

	/** grants "u1", and "anon" in TENANT, the one path "/acl/ok"; "boom" makes it throw */
	static class OnePathProvider implements AclDataProvider {
		/**
		 * Incremented by every provider method; tests compare it before and after a check to tell
		 * a cached answer from a fresh lookup.
		 */
		final AtomicInteger calls = new AtomicInteger();

		@Override
		public String[] getRoleUIDsByUser(String usrUID, String tenantId) {
			calls.incrementAndGet();
			// This user id makes the lookup fail, so the interceptors can be seen turning a
			// provider exception into a 500 with an empty body.
			if ("boom".equals(usrUID)) {
				throw new IllegalStateException("provider down");
			}
			// && binds tighter than ||, so u1 is granted in any tenant and anon only in TENANT;
			// every other user gets an empty role list.
			boolean granted = "u1".equals(usrUID) || "anon".equals(usrUID) && TENANT.equals(tenantId);
			return granted ? new String[] { "r1" } : new String[0];
		}

		@Override
		public String[] getResourceUIDsByRole(String roleUID, String tenantId) {
			calls.incrementAndGet();
			// Every role maps to the single resource res1, whatever the role id.
			return new String[] { "res1" };
		}

		@Override
		public AclUser getUser(String uid, String tenantId) {
			calls.incrementAndGet();
			return user(uid);
		}

		@Override
		public AclRole getRole(String uid, String tenantId) {
			calls.incrementAndGet();
			AclRole role = new AclRole();
			role.setUID(uid);
			return role;
		}

		@Override
		public AclResource getResource(String uid, String tenantId) {
			calls.incrementAndGet();
			// Resources are always PathResource, so only the exact path /acl/ok passes any check.
			AclResource res = new PathResource();
			res.setUID(uid);
			return res;
		}
	}

	static class PathResource extends AclResource {
		private static final long serialVersionUID = 1L;

		@Override
		public boolean check(Object res) {
			// Exact string equality, so /acl/ok?q=1 passes only if the resource handed over
			// carries no query string, as outcomes expects.
			return "/acl/ok".equals(res);
		}
	}

	@RestController
	static class Handler {
		/**
		 * Answers every path under /acl with "ran", so the body shows whether the interceptor let
		 * the request through.
		 */
		@GetMapping("/acl/**")
		public String handle() {
			return "ran";
		}
	}

	static AclUser user(String uid) {
		AclUser usr = new AclUser();
		usr.setUID(uid);
		return usr;
	}

	@BeforeClass
	public static void connect() {
		Config config = new Config();
		// A dedicated database index keeps flushdb from touching other Redis data.
		config.useSingleServer().setAddress("redis://" + TestDb.REDIS_HOST + ":" + TestDb.REDIS_PORT).setDatabase(REDIS_DB);
		redisson = Redisson.create(config);
	}

	@AfterClass
	public static void disconnect() {
		// Leaves the dedicated database empty for the next run.
		redisson.getKeys().flushdb();
		redisson.shutdown();
	}

	@Before
	public void emptyCache() {
		// Every first check in a test is a cache miss because nothing survives from the test
		// before.
		redisson.getKeys().flushdb();
	}

	@Test
	public void withoutCacheEveryCheckWalksTheProvider() {
		OnePathProvider provider = new OnePathProvider();
		AclManagerImpl acl = new AclManagerImpl();
		acl.setProvider(provider);

		// The first check fills nothing, there being no cache; the repeat passes a fresh AclUser
		// from user(), so all three extra provider calls come from the check itself.
		assertTrue(acl.check(acl.getUser("u1", TENANT), "/acl/ok", TENANT));
		int calls = provider.calls.get();
		assertTrue(acl.check(user("u1"), "/acl/ok", TENANT));
		assertEquals("roles, resource ids and the resource again", calls + 3, provider.calls.get());
		assertFalse(acl.check(user("u1"), "/acl/no", TENANT));
		assertFalse("no roles", acl.check(user("u2"), "/acl/ok", TENANT));

		// NoControlProvider lets any user and any resource through, even with a null tenant.
		acl.setProvider(new NoControlProvider());
		assertTrue(acl.check(acl.getUser("anyone", null), new Object(), null));
	}

	@Test
	public void aclManagerImplCachesInRedis() {
		OnePathProvider provider = new OnePathProvider();
		AclManagerImpl acl = new AclManagerImpl();
		acl.setProvider(provider);
		// With a connection factory set, AclManagerImpl keeps its lookups in Redis; assertCached
		// then expects each key to carry a TTL of at most 5 * 60 * 1000 ms.
		acl.setRedisFactory(new RedissonConnectionFactory(redisson));
		acl.setCacheExpireTime(5);

		cachesAndCleans(acl, provider);

		String prefix = "F4.ACL." + TENANT;
		// Check results are stored as the strings true and false under prefix.user_resource, so
		// denials are cached as well as grants.
		assertEquals("true", redisson.getBucket(prefix + ".u1_/acl/ok", StringCodec.INSTANCE).get());
		assertEquals("false", redisson.getBucket(prefix + ".u1_/acl/no", StringCodec.INSTANCE).get());
		int calls = provider.calls.get();
		// The first getRole fills the cache and the second is served from it, hence exactly one
		// more provider call.
		acl.getRole("r1", TENANT);
		assertEquals("cached role", "r1", acl.getRole("r1", TENANT).getUID());
		assertEquals(calls + 1, provider.calls.get());
		assertCached(prefix + ".ROL_r1");
		acl.cleanCachedRole("r1", TENANT);
		assertEquals(0, redisson.getKeys().countExists(prefix + ".ROL_r1"));

		// A key outside the F4.ACL prefix must survive cleanCachedAll.
		redisson.getBucket("other.app.key", StringCodec.INSTANCE).set("kept");
		acl.cleanCachedAll();
		assertEquals("only the ACL keys go", Arrays.asList("other.app.key"), redisson.getKeys().getKeysStream().collect(Collectors.toList()));
	}

	@Test
	public void redissonImplCachesInBuckets() {
		OnePathProvider provider = new OnePathProvider();
		AclManagerRedissonImpl acl = new AclManagerRedissonImpl();
		acl.setProvider(provider);
		acl.setRedissonClient(redisson);
		acl.setCacheExpireTime(5);

		cachesAndCleans(acl, provider);
	}

	/** the cache rules both managers share, keys read back from Redis */
	private void cachesAndCleans(AclManager acl, OnePathProvider provider) {
		// The first check fills the cache; the next three, one of them for a new path, must make
		// no provider call because user roles, role resources and each resource are cached.
		assertTrue(acl.check(user("u1"), "/acl/ok", TENANT));
		int calls = provider.calls.get();
		assertTrue(acl.check(user("u1"), "/acl/ok", TENANT));
		assertFalse("role and resource lists come from the cache", acl.check(user("u1"), "/acl/no", TENANT));
		assertFalse(acl.check(user("u1"), "/acl/no", TENANT));
		assertEquals(calls, provider.calls.get());

		String prefix = "F4.ACL." + TENANT;
		// Key layout: user_path for results, UR_ for a user's roles, RR_ for a role's resources,
		// RES_ for a resource; each must carry a TTL.
		for (String key : new String[] { ".u1_/acl/ok", ".u1_/acl/no", ".UR_u1", ".RR_r1", ".RES_res1" }) {
			assertCached(prefix + key);
		}
		// A blank tenant is dropped from the key, leaving an empty segment between the two dots.
		assertTrue(acl.check(user("u1"), "/acl/ok", " "));
		assertCached("F4.ACL..u1_/acl/ok");

		assertEquals("u1", acl.getUser("u1", TENANT).getUID());
		calls = provider.calls.get();
		assertEquals("u1", acl.getUser("u1", TENANT).getUID());
		assertEquals(calls, provider.calls.get());
		assertCached(prefix + ".USR_u1");

		// Cleaning a user removes its USR_ and UR_ entries but leaves its cached check results in
		// place.
		acl.cleanCachedUser("u1", TENANT);
		assertEquals(0, redisson.getKeys().countExists(prefix + ".USR_u1", prefix + ".UR_u1"));
		assertCached(prefix + ".u1_/acl/ok");
		acl.cleanCachedRole("r1", TENANT);
		assertEquals(0, redisson.getKeys().countExists(prefix + ".RR_r1"));
		acl.cleanCachedResource("res1", TENANT);
		assertEquals(0, redisson.getKeys().countExists(prefix + ".RES_res1"));
	}

	private void assertCached(String key) {
		// remainTimeToLive is negative for a missing key or one without expiry, so ttl > 0 proves
		// both presence and an expiry.
		long ttl = redisson.getKeys().remainTimeToLive(key);
		assertTrue(key + " expires in " + ttl + " ms", ttl > 0 && ttl <= 5 * 60 * 1000);
	}

	@Test
	public void aclInterceptorReadsTheServletSession() throws Exception {
		OnePathProvider provider = new OnePathProvider();
		AclInterceptor acl = new AclInterceptor();
		// The interceptor reads the AclUser and tenant from the servlet session under these
		// attribute names; anon is the user id checked when the session has no user.
		acl.setAclManager(manager(provider));
		acl.setPreRes(new PrepareResourceImpl());
		acl.setAclUserParamName("aclUser");
		acl.setTenantIdParamName("tenantId");
		acl.setAnonymUID("anon");
		acl.setExclude(EXCLUDE);
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new Handler()).addInterceptors(acl).build();

		// Puts the AclUser into the HTTP session only when there is one, and the tenant always,
		// also for anonymous calls.
		outcomes(mvc, provider, (usr, tenant) -> request -> {
			if (usr != null) {
				request.getSession().setAttribute("aclUser", user(usr));
			}
			request.getSession().setAttribute("tenantId", tenant);
			return request;
		});
		// an interceptor with another pattern matches with its own
		acl.setExclude(".*\\.png");
		// A new pattern on the same interceptor takes effect at once: .png is skipped, while
		// lib.JS now reaches the failing provider and gives 500.
		mvc.perform(get("/acl/logo.png").sessionAttr("aclUser", user("boom")).sessionAttr("tenantId", TENANT))
				.andExpect(status().isOk());
		mvc.perform(get("/acl/lib.JS").sessionAttr("aclUser", user("boom")).sessionAttr("tenantId", TENANT))
				.andExpect(status().isInternalServerError());
	}

	@Test
	public void aclRedisInterceptorReadsTheActCtxSession() throws Exception {
		OnePathProvider provider = new OnePathProvider();
		// Session maps live under this prefix plus the sid claim of the JWT, as read by
		// RedisSessionImpl through the params below.
		String keyPrefix = "F4.SESSION." + TestDb.SCHEMA + ".";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("redissonClient", redisson);
		params.put("redisKeyPrefix", keyPrefix);
		params.put("ctxTimeout", "60");
		params.put("uniqueUserId", "sid");
		params.put("jwtTokenName", "f4jwt");
		params.put("jwtSecret", "test");
		ActCtxInterceptor ctx = new ActCtxInterceptor();
		ctx.setSessionClass(RedisSessionImpl.class);
		ctx.setParams(params);
		AclRedisInterceptor acl = new AclRedisInterceptor();
		acl.setAclManager(manager(provider));
		acl.setPreRes(new PrepareResourceImpl());
		acl.setAclUserParamName("aclUser");
		acl.setTenantIdParamName("tenantId");
		acl.setAnonymUID("anon");
		acl.setExclude(EXCLUDE);
		// ctx is registered before acl, since AclRedisInterceptor reads the ActCtx that
		// ActCtxInterceptor builds for the request.
		MockMvc mvc = MockMvcBuilders.standaloneSetup(new Handler()).addInterceptors(ctx, acl).build();

		AtomicInteger sessions = new AtomicInteger();
		outcomes(mvc, provider, (usr, tenant) -> request -> {
			// A fresh sid per request, so no Redis session map carries values over from the
			// previous call.
			String sid = "s" + sessions.incrementAndGet();
			if (usr != null) {
				// Here the user is stored as its id string, not as an AclUser object.
				redisson.getMap(keyPrefix + sid).put("aclUser", usr);
			}
			redisson.getMap(keyPrefix + sid).put("tenantId", tenant);
			// The header named by jwtTokenName carries the sid under the uniqueUserId claim,
			// signed with jwtSecret, which is how the session map is found.
			request.addHeader("f4jwt", JWT.create().withClaim("sid", sid).sign(Algorithm.HMAC256("test")));
			return request;
		});
	}

	private static AclManager manager(AclDataProvider provider) {
		AclManagerImpl acl = new AclManagerImpl();
		acl.setProvider(provider);
		return acl;
	}

	/** the answers of an interceptor, with as(user, tenant) putting them in the request's session */
	private void outcomes(MockMvc mvc, OnePathProvider provider,
			BiFunction<String, String, RequestPostProcessor> as) throws Exception {
		// The query string does not stop /acl/ok from passing; /acl/no is refused with 403 and an
		// empty body; a provider failure gives 500.
		mvc.perform(get("/acl/ok?q=1").with(as.apply("u1", TENANT)))
				.andExpect(status().isOk()).andExpect(content().string("ran"));
		mvc.perform(get("/acl/no").with(as.apply("u1", TENANT)))
				.andExpect(status().isForbidden()).andExpect(content().string(""));
		mvc.perform(get("/acl/ok").with(as.apply("boom", TENANT)))
				.andExpect(status().isInternalServerError()).andExpect(content().string(""));
		// With no user the check falls back to anon, which is granted only in TENANT, so the other
		// tenant gets 403.
		mvc.perform(get("/acl/ok").with(as.apply(null, TENANT)))
				.andExpect(status().isOk()).andExpect(content().string("ran"));
		mvc.perform(get("/acl/ok").with(as.apply(null, TENANT + "_other")))
				.andExpect(status().isForbidden());

		int calls = provider.calls.get();
		// Excluded paths skip the check, so even boom gets through and the provider count stays
		// the same.
		mvc.perform(get("/acl/lib.JS").with(as.apply("boom", TENANT)))
				.andExpect(status().isOk()).andExpect(content().string("ran"));
		assertEquals("excluded without a check", calls, provider.calls.get());
	}
}
