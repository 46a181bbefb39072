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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class SpringTransactionalAround {
	//class name for log
	protected final Logger   logger = LoggerFactory.getLogger(SpringTransactionalAround.class);
	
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
	 * 初始化完成后记录日志
	 * @throws Throwable initialize failed, throws a Throwable
	 */
	@PostConstruct
	public void init() throws Throwable {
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
				// The session tenant is stored in DBService so that later calls without a request
				// thread can read it back through getTenant.
				tenantId = ac.getValue("SESSION", tenantKey, String.class, null);
				dbService.putTenant(tenantId);
			}
			// 没有Request线程标识，从DBService的Context中获取租户号
			else {
				tenantId = dbService.getTenant();
			}
			// tenantService is optional for injection but is dereferenced whenever isTenant is
			// true, so multi-tenant mode needs that bean.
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
			// Each annotation falls back to the class on its own. For example, @Transactional on
			// the class plus @WithTransactional on the method is enough.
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
		String dsName = dbService.getDefDs();
		if (isTenant) {
			dsName = tenantService.getDataSourceName(tenantId);
		}
		// Inside an active Spring transaction this returns the thread-bound connection, so the
		// schema change below reaches the handler's own connection. The connection is not released
		// here.
		Connection conn = DataSourceUtils.getConnection(ac.getBean(dsName, DataSource.class));
		// 切换多租户schema
		if (isTenant) {
			// This must run before proceed, or the handler's statements go to the connection's
			// previous schema.
			dbService.changeSchema(conn, tenantService.getSchemaName(tenantId));
		}
		return pjp.proceed();
	}
}
