/*
 * Wraps intercepted calls in database transactions chosen by annotations, using ActiveJDBC to bind
 * the JDBC connections it opens. around resolves a tenant id when multi-tenancy is on. txnAround
 * reads NoTxn, Txn, Conn and TxnConn from the method and then the class, and annotationCheck
 * validates what it found. doAround begins the transaction, attaches connections, proceeds,
 * commits or rolls back, then detaches, closes and cleans. All database work goes through the
 * injected dbService, and the only per-call state is the local set of names that call attached.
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
import java.util.Set;

import javax.annotation.PostConstruct;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.javalite.activejdbc.Base;
import org.javalite.activejdbc.DB;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 事务切面拦截器
 * <p/>
 * 根据@Txn，@Conn注解事务。
 */
public class TransactionManagerAround{
    protected final Logger logger = LoggerFactory.getLogger(TransactionManagerAround.class);
    /**
     * Overwritten from f4.multi.tenant at injection; when true, around resolves a tenant id and
     * doAround calls the tenant overloads of beginTxn and openConn.
     */
    @Value("${f4.multi.tenant}")
    public boolean isTenant = false;
    /**
     * Session key passed to ActCtx.getValue to read the tenant id.
     */
    @Value("${f4.mvc.tenant.key}")
    private String tenantKey;

    /**
     * Optional bean, read only in around's tenant log line, which runs whenever isTenant is true.
     */
    @Autowired(required = false)
    private TenantService tenantService;

    /**
     * Begins and ends transactions, opens and closes connections, and holds the current tenant
     * between calls.
     */
    @Autowired
    protected DBServiceImpl dbService;
    /**
     * 初始化方法，打印初始化日志
     *
     * @throws Throwable
     */
    @PostConstruct
    public void init() throws Throwable {
        logger.info("{} has been initialized", this.getClass().getName());
    }

    /**
     * 事务切面处理方法
     *
     * @param pjp 被处理的连接点参数
     * @return 原方法返回值
     * @throws Throwable 原业务方法处理异常
     */
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        logger.info("in {}.around", this.getClass().getSimpleName());
        logger.info("isTenant : {}",isTenant);
        // Stays null when multi-tenancy is off; doAround reads it only when isTenant is true.
        String tenantId = null;
        if (isTenant){
            // Inside a web request the tenant comes from the session and is stored with putTenant;
            // with no bound request attributes it falls back to the tenant dbService already
            // holds.
            RequestAttributes ra = RequestContextHolder.getRequestAttributes();
            if(ra != null){
                ActCtx ac = ActCtx.getInstance();
                // A null result is not rejected: it is still stored and passed on to doAround.
                tenantId = ac.getValue("SESSION",tenantKey, String.class,null);
                dbService.putTenant(tenantId);
            }
            else
                tenantId = dbService.getTenant();
            logger.info("Tenant ID: {}, DataSource name: {}, Schema name: {}",new Object[]{
                    tenantId,
                    tenantService.getDataSourceName(tenantId),
                    tenantService.getSchemaName(tenantId)
            });
        }
        // The finally block only guarantees the exit log line, including when txnAround throws.
        try {
            return txnAround(pjp,tenantId);
        }
        finally {
            logger.info("out {}.around", this.getClass().getSimpleName());
        }
    }

    /**
     * 事务处理
     *
     * @param pjp 被处理的连接点参数
     * @return 原方法返回值
     * @throws Throwable 原业务方法处理异常
     */
    private Object txnAround(ProceedingJoinPoint pjp,String tenantId) throws Throwable {
        // txn and con stay null unless found; txnAround records whether any of Txn, Conn or
        // TxnConn applies, since TxnConn carries no settings but still turns on the default
        // transaction and connection.
        Txn txn = null;
        Conn con = null;
        boolean txnAround = false;

        //获取被拦截方法
        Method method = ((MethodSignature) pjp.getSignature()).getMethod();
        //获取被拦截类
        Class clazz = pjp.getTarget().getClass();
        logger.info("Class.Method is {}.{}", clazz.getName(), method.getName());

        //如果未标识为无事务
        if (!method.isAnnotationPresent(NoTxn.class)) {
            //优先从方法上获取注解信息@Txn
            if (method.isAnnotationPresent(Txn.class)) {
                txn = method.getAnnotation(Txn.class);
                txnAround = true;
            }
            //优先从方法上获取注解信息@Conn
            if (method.isAnnotationPresent(Conn.class)) {
                con = method.getAnnotation(Conn.class);
                txnAround = true;
            }
            //如果方法上没有注解信息，
            if (!txnAround) {
                //从方法上获取注解@TxnConn
                if (method.isAnnotationPresent(TxnConn.class)) {
                    txnAround = true;
                }
                if(!txnAround){
                    //方法上无注解信息，从类上获取@Txn
                    if (clazz.isAnnotationPresent(Txn.class)) {
                        txn = (Txn) clazz.getAnnotation(Txn.class);
                        txnAround = true;
                    }
                    //方法上无注解信息，从类上获取@Conn
                    if (clazz.isAnnotationPresent(Conn.class)) {
                        con = (Conn) clazz.getAnnotation(Conn.class);
                        txnAround = true;
                    }
                    //类上无注解信息，从类上获取@TxnConn
                    if (!txnAround) {
                        if (clazz.isAnnotationPresent(TxnConn.class)) {
                            txnAround = true;
                        }
                    }
                }
            }
        }
        // Validation runs before any transaction is opened, so a bad annotation fails the call
        // without touching the database; with both arguments null it does nothing.
        annotationCheck(txn, con, pjp.getTarget().getClass().getName(), method.getName());
        return doAround(pjp, txn, con, txnAround,tenantId);
    }

    /**
     * 注解合法性检查
     *
     * @param txn    事务对象
     * @param con    数据库连接对
     * @param clazz  类名
     * @param method 方法名
     * @throws Exception 任何一个注解域为空，合法性检查失败
     */
    protected void annotationCheck(Txn txn, Conn con, String clazz, String method) throws Exception {
        if (txn != null) {
            String txnId = txn.id();

            if (txnId.trim().equals("")) {
                throw new Exception(new StringBuilder("id of annotation Txn in class [")
                        .append(clazz).append("] method [").append(method).append("] can not be empty!")
                        .toString());
            }
        }
        // doAround pairs ids[i] with names[i], so both arrays must be non-empty, free of blank
        // entries and equally long; ids {a, b} with names {x} is rejected here.
        if (con != null) {
            //dsIds
            String[] ids = con.ids();
            if (ids.length == 0) {
                throw new Exception(new StringBuilder("dsIds of annotation Conn in class [")
                        .append(clazz).append("] method [").append(method).append("] can not be an empty array!")
                        .toString());
            }
            for (String id : ids) {
                if (id == null || id.trim().equals("")) {
                    throw new Exception(new StringBuilder("dsIds of annotation Conn in class [")
                            .append(clazz).append("] method [").append(method).append("] can not " +
                                    "have null or empty member!").toString());
                }
            }
            String[] dbNames = con.names();
            if (dbNames.length == 0) {
                throw new Exception(new StringBuilder("dbNames of annotation Conn in class [")
                        .append(clazz).append("] method [").append(method).append("] can not be an empty array!")
                        .toString());
            }
            for (String dbName : dbNames) {
                if (dbName == null || dbName.trim().equals("")) {
                    throw new Exception(new StringBuilder("dbNames of annotation Conn in class [")
                            .append(clazz).append("] method [").append(method).append("] can not " +
                                    "have null or empty member!").toString());
                }
            }

            if (ids.length != dbNames.length) {
                throw new Exception(new StringBuilder("dsIds and dbNames of annotation Conn in class [")
                        .append(clazz).append("] method [").append(method).append("] must have same depth!")
                        .toString());
            }

        }
    }

    /**
     * 处理事务
     *
     * @param pjp    正在处理的连接点
     * @param txn    事务注解@Txn
     * @param con    数据库连接注解@Conn
     * @param around true，做事务处理；
     * @return 注解应用的方法的返回值
     * @throws Throwable 注解应用方法中的异常
     */
    protected Object doAround(ProceedingJoinPoint pjp, Txn txn, Conn con, boolean around, String tenantId)
            throws Throwable {
        // Holds only the names this call itself attached, so the finally block detaches those and
        // leaves alone any connection an enclosing call had already bound.
        Set<String> attached = new HashSet<String>();
        try {
            if (around) {
                // A Txn id selects a configured transaction with its own timeout; otherwise the
                // default transaction is begun, for the resolved tenant when multi-tenancy is on.
                if (txn != null) {
                    logger.info("Use customized txn, ID: {}, Timeout: {}", txn.id(), txn.timeout());
                    dbService.beginTxnById(txn.id(), txn.timeout());
                } else {
                    if(isTenant){
                        dbService.beginTxn(tenantId);
                    }
                    else{
                        dbService.beginTxn();
                    }
                }
                if (con != null) {
                    logger.info("Use customized con, IDs: {}, Names: {}", con.ids(), con.names());
                    String[] ids = con.ids();
                    if (ids != null && ids.length > 0) {
                        String[] dbNames = con.names();
                        for (int i = 0; i < ids.length; i++) {
                            // A connection is opened for every id even when its name is already
                            // bound; such a connection is not attached, but closeConnById still
                            // runs for it in the finally block.
                            Connection conn = dbService.openConnById(ids[i]);
                            DB db = new DB(dbNames[i]);
                            // When the name already has a connection, for instance from an
                            // enclosing intercepted call, it is neither attached nor recorded, so
                            // this call will not detach it.
                            if (!db.hasConnection()) {
                                db.attach(conn);
                                attached.add(dbNames[i]);
                            }
                        }
                    }
                } else {
                    if(isTenant){
                        Connection conn =dbService.openConn(tenantId);
                        // Same rule for the default connection, recorded under the name default.
                        if (!Base.hasConnection()) {
                            Base.attach(conn);
                            attached.add("default");
                        }
                    }
                    else{
                        Connection conn =dbService.openConn();
                        if (!Base.hasConnection()) {
                            Base.attach(conn);
                            attached.add("default");
                        }
                    }
                }
            }
            // The target runs whether or not a transaction applies; commit happens only after it
            // returns normally.
            Object object = pjp.proceed();
            if (around) {
                dbService.endTxn(true);
            }
            return object;
        } catch (Throwable e) {
            // Any Throwable from beginning the transaction, opening connections or the target
            // lands here; it is rolled back with endTxn(false) when around is true and rethrown
            // unchanged, and only its message is logged.
            logger.error(e.getMessage());
            if (around) {
                dbService.endTxn(false);
            }
            throw e;
        } finally {
            // Cleanup mirrors the attach branch. Each name this call attached is detached before
            // its connection is closed, and clean comes last.
            if (around) {
                if (con != null) {
                    String[] ids = con.ids();
                    if (ids != null && ids.length > 0) {
                        String[] dbNames = con.names();
                        for (int i = 0; i < ids.length; i++) {
                            if (attached.remove(dbNames[i]))
                                new DB(dbNames[i]).detach();
                            // Closing is done for each id whether or not its connection was
                            // attached by this call.
                            dbService.closeConnById(ids[i]);
                        }
                    }
                } else {
                    if (attached.remove("default"))
                        Base.detach();
                    // The no-argument closeConn is used after both the tenant and the non-tenant
                    // open.
                    dbService.closeConn();
                }
                // 此行代码必须在所有关闭资源退出之后
                dbService.clean();
            }
        }
    }
}
