package com.galnovex.f4.mvc.aop;

import com.galnovex.f4.common.context.ActCtx;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.mvc.annotation.WithTransactional;

import java.lang.reflect.Method;
import java.sql.Connection;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.javalite.activejdbc.DB;
import org.javalite.activejdbc.RegistryInit;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Same tenant and annotation handling as SpringTransactionalAround. It also attaches the
 * Spring-bound connection to the ActiveJDBC DB named dbName for the duration of the handler.
 */
public class SpringTransactionalAround4AJ {
	//class name for log
	protected final Logger	logger = LoggerFactory.getLogger(SpringTransactionalAround4AJ.class);
	
	//默认数据库名称，不需要改动
	private String          dbName = "default";
	@Autowired
	ApplicationContext ac;
	@Value("${f4.multi.tenant}")
	public boolean         isTenant = false;
	@Value("${f4.mvc.tenant.key}")
	private String         tenantKey;
	@Autowired(required = false)
	private TenantService  tenantService;
	@Autowired
	protected DBServiceImpl dbService;

	/**
	 * 初始化相关上下文环境，最重要的就是保证activejdbc的数据库连接池已经初始化完毕
	 * @throws Throwable initialize failed, throws a Throwable
	 */
	@PostConstruct
	public void init() throws Throwable {
		logger.info("{} start to initialize", getClass().getName());
		DB db = null;
		try {
			// Registry is initialised while a default-pool connection is attached under dbName. A
			// failure here fails bean creation.
			dbService.beginTxnById(dbService.defTxn, -1);
			db = new DB(dbName);
			db.attach(dbService.openConnById(dbService.defDs, dbService.defSchema));
			RegistryInit.init(dbName);
			dbService.endTxn(true);
		} catch (Throwable e) {
			// On any failure the transaction is rolled back and the error is rethrown, so startup
			// stops.
			dbService.endTxn(false);
			logger.error(e.getMessage());
			throw e;
		} finally {
			// This cleanup runs on success and on failure, so init leaves no connection attached,
			// open or bound to the thread.
			if (db != null) {
				db.detach();
			}
			dbService.closeConnById(dbService.defDs);
			dbService.clean();
		}
		logger.info("{} has been initialized", getClass().getName());
	}

	/**
	 * 环绕方法，切面对象，注意不要捕获异常，Controller层最终处理
	 * @param pjp around ProceedingJoinPoint
	 * @return around Object
	 * @throws Throwable whatever will be thrown by the handler method
	 */
	public Object around(ProceedingJoinPoint pjp) throws Throwable {
		logger.info("in {}.around", getClass().getSimpleName());
		logger.info("isTenant : {}", isTenant);
		String tenantId = null;
		if (isTenant) {
			// 有Request线程标识，从Session以及DBService的Context中获取租户号
			RequestAttributes ra = RequestContextHolder.getRequestAttributes();
			if (ra != null) {
				ActCtx ac = ActCtx.getInstance();
				tenantId = ac.getValue("SESSION", tenantKey, String.class, null);
				dbService.putTenant(tenantId);
			}
			// 没有Request线程标识，从DBService的Context中获取租户号
			else {
				tenantId = dbService.getTenant();
			}
			logger.info("Tenant ID: {}, DataSource name: {}, Schema name: {}", tenantId, tenantService.getDataSourceName(tenantId),
			        tenantService.getSchemaName(tenantId));
		}
		try {
			return txnAround(pjp, tenantId);
		} finally {
			logger.info("out {}.around", getClass().getSimpleName());
		}
	}

	/**
	 * 
	 * <pre>
	 * Controller层加了了spring事务（@Transactional）及标识（@WithTransactional）自定义注解
	 * </pre>
	 * 
	 * @param pjp around ProceedingJoinPoint
	 * @param tenantId tenant identifier
	 * @return around Object
	 * @throws Throwable whatever will be thrown by the handler method
	 */
	private Object txnAround(ProceedingJoinPoint pjp, String tenantId) throws Throwable {
		Transactional txnal = null;
		WithTransactional withTxnal = null;
		Method method = ((MethodSignature) pjp.getSignature()).getMethod();
		// 方法注解
		if (method.isAnnotationPresent(Transactional.class)) {
			txnal = method.getAnnotation(Transactional.class);
		}
		if (method.isAnnotationPresent(WithTransactional.class)) {
			withTxnal = method.getAnnotation(WithTransactional.class);
		}
		// 类注解
		if (txnal == null || withTxnal == null) {
			Class clazz = pjp.getTarget().getClass();
			if (txnal == null) {
				txnal = (Transactional) clazz.getAnnotation(Transactional.class);
			}
			if (withTxnal == null) {
				withTxnal = (WithTransactional) clazz.getAnnotation(WithTransactional.class);
			}
		}
		if (txnal == null || withTxnal == null) {
			return pjp.proceed();
		}
		return doAround(pjp, txnal, withTxnal, tenantId);
	}

	/**
	 * <pre>
	 * 通过spring中的环绕方法进行事务管理
	 * </pre>
	 * 
	 * @param pjp around ProceedingJoinPoint
	 * @param txnal spring Transactional
	 * @param withTxnal custom WithTransactional
	 * @param tenantId tenant identifier
	 * @return around Object
	 * @throws Throwable whatever will be thrown by the handler method
	 */
	protected Object doAround(ProceedingJoinPoint pjp, Transactional txnal, WithTransactional withTxnal, String tenantId) throws Throwable {
		DB db = null;
		try {
			String dsName = dbService.getDefDs();
			if (isTenant) {
				dsName = tenantService.getDataSourceName(tenantId);
			}
			Connection conn = DataSourceUtils.getConnection(ac.getBean(dsName, DataSource.class));
			// 切换多租户schema
			if (isTenant) {
				dbService.changeSchema(conn, tenantService.getSchemaName(tenantId));
			}
			db = new DB(dbName);
			// A connection already attached under dbName on this thread is kept rather than
			// replaced, and stays attached after this call.
			if (!db.hasConnection()) {
				db.attach(conn);
			} else {
				db = null;
			}
			return pjp.proceed();
		} finally {
			// The connection this call attached is detached after every call, even a failing one,
			// so the next request on this thread starts unattached. Closing is left to Spring.
			if (db != null) {
				db.detach();
			}
		}
	}
	
	/**
	 * @return the dbName
	 */
	public String getDbName() {
		return dbName;
	}

	/**
	 * @param dbName the dbName to set
	 */
	public void setDbName(String dbName) {
		// Registry is initialised once in init under the current name. Changing the name
		// afterwards does not initialise it for the new one.
		this.dbName = dbName;
	}
}
