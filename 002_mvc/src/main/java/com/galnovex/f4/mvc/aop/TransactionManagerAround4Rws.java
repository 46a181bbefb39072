/*
 * Wraps intercepted calls in a database transaction and connections chosen from method or class
 * annotations, committing on normal return and rolling back on any throwable before closing the
 * connections. In multi-tenant mode, around takes the tenant id from the session, or from the
 * database service when no web request is bound. It marks GET requests as reads so that getRwsKey
 * can route them to one of several numbered read data sources. Their counts live in randoms, which
 * loadTenantDbCnt fills at startup and every five minutes from a timer thread while request
 * threads read it.
 */
package com.galnovex.f4.mvc.aop;

import com.galnovex.f4.common.context.ActCtx;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.mvc.annotation.Conn;
import com.galnovex.f4.mvc.annotation.NoTxn;
import com.galnovex.f4.mvc.annotation.Txn;
import com.galnovex.f4.mvc.annotation.TxnConn;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.DB;
import org.javalite.activejdbc.RegistryInit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpMethod;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class TransactionManagerAround4Rws {
	private static final Logger logger = LoggerFactory.getLogger(TransactionManagerAround4Rws.class);
	/**
	 * Maps a prefix such as "ACME@R" to the highest number seen after it; it is concurrent because
	 * the timer thread writes it while request threads read it.
	 */
	private Map<String, Integer> randoms = new ConcurrentHashMap<String, Integer>();
	private Timer timer = null;
	@Value("${f4.multi.tenant}")
	public boolean isTenant = false;
	@Value("${f4.mvc.tenant.key}")
	private String tenantKey;
	@Autowired(required = false)
	private TenantService tenantService;
	@Autowired
	private DBServiceImpl dbService;
	private String dbName = "default";

	@PostConstruct
	public void init() throws Throwable {
		logger.info("{} start to initialize", getClass().getName());

		DB db = null;
		try {
			// The startup transaction uses timeout -1, and its connection on the default data
			// source and schema is attached under dbName before RegistryInit.init runs with that
			// same name.
			this.dbService.beginTxnById(this.dbService.defTxn, -1);
			db = new DB(this.dbName);
			db.attach(this.dbService.openConnById(this.dbService.defDs, this.dbService.defSchema));
			RegistryInit.init(this.dbName);

			this.dbService.endTxn(true);
		} catch (Throwable e) {
			this.dbService.endTxn(false);
			logger.error(e.getMessage());
			throw e;
		} finally {
			if (db != null) {
				db.detach();
			}
			this.dbService.closeConnById(this.dbService.defDs);
			this.dbService.clean();
		}

		if (this.isTenant) {
			loadTenantDbCnt();

			// Loads once right away, then every 300000 ms (five minutes), so newly registered read
			// data sources are picked up while running.
			this.timer = new Timer("TenantDbCntLoader");
			this.timer.scheduleAtFixedRate(new TimerTask() {
				public void run() {
					TransactionManagerAround4Rws.this.loadTenantDbCnt();
				}
			}, 300000L, 300000L);

			logger.info("TenantDbCntLoader has been scheduled to start!");
		}

		logger.info("{} has been initialized", getClass().getName());
	}

	@PreDestroy
	public void destroy() {
		// Cancels the reload timer so its thread stops with the bean; nulling it makes a second
		// call do nothing.
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}

	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		logger.info("in TransactionManagerAround4Rws.around");
		logger.info("isTenant : {}", this.isTenant);
		String tenantId = null;
		String operate = "";
		if (this.isTenant) {
			// A bound request means a web call, so the tenant comes from the session attribute
			// named by tenantKey and is stored in the database service. Only GET counts as a read
			// ("R"); other methods leave operate empty, and getRwsKey then returns the plain
			// tenant key.
			RequestAttributes ra = RequestContextHolder.getRequestAttributes();
			if (ra != null) {
				ActCtx ac = ActCtx.getInstance();
				tenantId = ac.getValue("SESSION", this.tenantKey, String.class, null);
				this.dbService.putTenant(tenantId);
				if (ac.getRequest().getMethod().equalsIgnoreCase(HttpMethod.GET.name())) {
					operate = "R";
				}
			} else {
				// With no request bound, the tenant previously stored in the database service is
				// reused.
				tenantId = this.dbService.getTenant();
			}
			logger.info("Tenant ID: {}, DataSource name: {}, Schema name: {}", new Object[]{tenantId, this.tenantService.getDataSourceName(tenantId), this.tenantService.getSchemaName(tenantId)});
		}
		try {
			return txnAround(pjp, tenantId, operate);
		} finally {
			logger.info("out TransactionManagerAround4Rws.around");
		}
	}

	private Object txnAround(ProceedingJoinPoint pjp, String tenantId, String operate) throws Throwable {
		Txn txn = null;
		Conn con = null;
		boolean txnAround = false;

		// NoTxn on the method turns wrapping off. Otherwise method-level Txn and Conn are taken
		// (both may apply), and TxnConn on the method counts only if neither is there. Class-level
		// annotations are consulted only when the method had none. TxnConn carries no settings, so
		// it switches on the default transaction and connection.
		MethodSignature signature = (MethodSignature) pjp.getSignature();
		Method method = signature.getMethod();
		if (!method.isAnnotationPresent(NoTxn.class)) {
			if (method.isAnnotationPresent(Txn.class)) {
				txn = method.getAnnotation(Txn.class);
				txnAround = true;
			}
			if (method.isAnnotationPresent(Conn.class)) {
				con = method.getAnnotation(Conn.class);
				txnAround = true;
			}
			if (!txnAround) {
				if (method.isAnnotationPresent(TxnConn.class)) {
					txnAround = true;
				}
			}
			// NoTxn is looked up only on the method, never on the class.
			if (!txnAround) {
				Class clazz = pjp.getTarget().getClass();
				if (clazz.isAnnotationPresent(Txn.class)) {
					txn = (Txn) clazz.getAnnotation(Txn.class);
					txnAround = true;
				}
				if (clazz.isAnnotationPresent(Conn.class)) {
					con = (Conn) clazz.getAnnotation(Conn.class);
					txnAround = true;
				}
				if (!txnAround) {
					if (clazz.isAnnotationPresent(TxnConn.class)) {
						txnAround = true;
					}
				}
			}
		}
		// Runs even when wrapping is off, but txn and con are then null, so nothing is checked.
		annotationCheck(txn, con, pjp.getTarget().getClass().getName(), method.getName());
		return doAround(pjp, txn, con, txnAround, tenantId, operate);
	}

	/**
	 * Rejects a blank Txn id, an empty Conn ids or names array, a null or blank member in either
	 * array, and ids and names of unequal length; doAround relies on equal lengths when it reads
	 * names by the ids index.
	 */
	private void annotationCheck(Txn txn, Conn con, String clazz, String method) throws Exception {
		if (txn != null) {
			String txnId = txn.id();
			if (txnId.trim().equals("")) {
				throw new Exception("id of annotation Txn in class [" + clazz + "] method [" + method + "] can not be empty!");
			}
		}
		if (con != null) {
			String[] ids = con.ids();
			if (ids.length == 0) {
				throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] can not be an empty array!");
			}
			for (String id : ids) {
				if ((id == null) || (id.trim().equals(""))) {
					throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] can not have null or empty member!");
				}
			}
			String[] dbNames = con.names();
			if (dbNames.length == 0) {
				throw new Exception("dbNames of annotation Conn in class [" + clazz + "] method [" + method + "] can not be an empty array!");
			}
			for (String dbName : dbNames) {
				if ((dbName == null) || (dbName.trim().equals(""))) {
					throw new Exception("dbNames of annotation Conn in class [" + clazz + "] method [" + method + "] can not have null or empty member!");
				}
			}
			if (ids.length != dbNames.length) {
				throw new Exception("dsIds and dbNames of annotation Conn in class [" + clazz + "] method [" + method + "] must have same depth!");
			}
		}
	}

	private Object doAround(ProceedingJoinPoint pjp, Txn txn, Conn con, boolean around, String tenantId, String operate) throws Throwable {
		// Records which DB names were actually attached, so the finally block detaches only those;
		// if openConnById fails on the second of three ids, only the first name is detached.
		Set<String> attached = new HashSet<String>();
		try {
			if (around) {
				if (this.isTenant) {
					// Replaces the tenant id with the routing key, e.g. "acme" with operate "R"
					// and three known read sources becomes one of "ACME@R1" to "ACME@R3".
					tenantId = getRwsKey(tenantId, operate);
				}
				if (txn != null) {
					logger.info("Use customized txn, ID: {}, Timeout: {}", txn.id(), txn.timeout());
					this.dbService.beginTxnById(txn.id(), txn.timeout());
				} else if (this.isTenant) {
					this.dbService.beginTxn(tenantId);
				} else {
					this.dbService.beginTxn();
				}
				// A Conn annotation overrides the tenant connection: with ids {a,b} and names
				// {x,y}, a's connection is attached as x and b's as y.
				if (con != null) {
					logger.info("Use customized con, IDs: {}, Names: {}", con.ids(), con.names());
					String[] ids = con.ids();
					if ((ids != null) && (ids.length > 0)) {
						String[] dbNames = con.names();
						for (int i = 0; i < ids.length; i++) {
							Connection conn = this.dbService.openConnById(ids[i]);

							new DB(dbNames[i]).attach(conn);
							attached.add(dbNames[i]);
						}
					}
				} else if (this.isTenant) {
					Connection conn = this.dbService.openConn(tenantId);
					Base.attach(conn);
					attached.add("default");
				} else {
					Connection conn = this.dbService.openConn();
					Base.attach(conn);
					attached.add("default");
				}
			}
			// If the commit in endTxn(true) throws, control reaches the catch block, which then
			// calls endTxn(false).
			Object object = pjp.proceed();
			if (around) {
				this.dbService.endTxn(true);
			}
			return object;
		} catch (Throwable e) {
			logger.error(e.getMessage());
			if (around) {
				this.dbService.endTxn(false);
			}
			throw e;
		} finally {
			// Every Conn id is closed even if its connection was never attached, and clean is
			// called last, after all closes.
			if (around) {
				if (con != null) {
					String[] ids = con.ids();
					if ((ids != null) && (ids.length > 0)) {
						String[] dbNames = con.names();
						for (int i = 0; i < ids.length; i++) {
							if (attached.remove(dbNames[i]))
								new DB(dbNames[i]).detach();

							this.dbService.closeConnById(ids[i]);
						}
					}
				} else {
					if (attached.remove("default"))
						Base.detach();
					this.dbService.closeConn();
				}
				this.dbService.clean();
			}
		}
	}

	/**
	 * Splits each registered data-source name after the character that follows "@": "ACME@R3"
	 * gives key "ACME@R" and count 3. Names without "@" are skipped, only the largest count per
	 * key is kept, and no entry is ever removed.
	 */
	private void loadTenantDbCnt() {
		Iterator<String> itr = this.tenantService.getAll().keySet().iterator();
		while (itr.hasNext()) {
			String tid = itr.next();
			int pos = tid.indexOf("@");
			if (pos != -1) {
				String key = tid.substring(0, pos + 2);
				Integer cnt = Integer.valueOf(Integer.parseInt(tid.substring(pos + 2)));
				if ((!this.randoms.containsKey(key)) || (this.randoms.get(key).intValue() < cnt.intValue())) {
					this.randoms.put(key, cnt);
				}
			}
		}
	}

	// For read operations, appends a random index in 1..max to pick one of the tenant's registered data sources.
	private String getRwsKey(String tenantId, String operate) {
		// Writes, and reads for tenants with no registered read sources, fall back to the
		// uppercase tenant key.
		if (operate.equals("")) {
			return tenantId.toUpperCase();
		}
		String subKey = tenantId.toUpperCase() + "@" + operate;
		// The lookup key is uppercased, so only counts loaded from uppercase names match.
		Integer max = this.randoms.get(subKey);
		if (max == null) {
			return tenantId.toUpperCase();
		}
		// nextInt(max) yields 0..max-1, so adding one gives 1..max; a max of 1 always yields
		// suffix 1.
		if (max.intValue() > 1) {
			max = Integer.valueOf(new Random().nextInt(max.intValue()) + 1);
		}
		return subKey + max;
	}
}
