/*
 * Wraps intercepted calls in annotation-driven database transactions, with a startup step and
 * optional SQL run around the target call. init runs once after injection: inside the default
 * transaction it attaches a connection from the default data source and schema under the name
 * default, runs ActiveJDBC's RegistryInit for that name, then releases everything. Per call,
 * around resolves the tenant, txnAround picks Txn, Conn, TxnConn and, when a transaction applies,
 * GTS, and annotationCheck validates them. doAround then begins the transaction, attaches
 * connections, runs preSql, proceeds, runs postSql, commits or rolls back, and finally detaches,
 * closes and cleans.
 */
package com.galnovex.f4.mvc.aop;

import com.galnovex.f4.common.context.ActCtx;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.mvc.annotation.Conn;
import com.galnovex.f4.mvc.annotation.GTS;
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
import org.javalite.activejdbc.RegistryInit;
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
public class TransactionManagerAround4Drds {
    private static final Logger logger = LoggerFactory.getLogger(TransactionManagerAround4Drds.class);
    /**
     * Overwritten from f4.multi.tenant; when true, around resolves a tenant id and doAround uses
     * the tenant overloads of beginTxn and openConn.
     */
    @Value("${f4.multi.tenant}")
    public boolean isTenant = false;
    @Value("${f4.mvc.tenant.key}")
    private String tenantKey;

    /**
     * Optional bean, read only in around's tenant log line when isTenant is true.
     */
    @Autowired(required = false)
    private TenantService tenantService;

    @Autowired
    private DBServiceImpl dbService;
    /**
     * Name under which init attaches its startup connection and for which it runs RegistryInit.
     */
    private String dbName = "default";


    /**
     * 初始化方法，在默认数据源上初始化ActiveJDBC模型注册信息
     *
     * @throws Throwable
     */
    @PostConstruct
    public void init() throws Throwable {
        logger.info("{} start to initialize", this.getClass().getName());

        // Stays null if beginTxnById or the DB constructor throws, so the finally block skips
        // detach; once assigned, detach runs even if attach itself threw.
        DB db = null;
        try {
          // The default transaction id and the -1 timeout are passed straight to dbService; the
          // connection below is opened inside that transaction.
          dbService.beginTxnById(dbService.defTxn, -1);
            db = new DB(dbName);
            db.attach(dbService.openConnById(dbService.defDs, dbService.defSchema));
            // RegistryInit runs while the connection is attached under dbName, and the transaction
            // is committed only after it returns.
            RegistryInit.init(dbName);
           dbService.endTxn(true);
        } catch (Throwable e) {
           // Any failure, including one in beginTxnById, is rolled back, logged by message and
           // rethrown, so the bean's initialization fails.
           dbService.endTxn(false);
            logger.error(e.getMessage());
            throw e;
        } finally {
            if (db != null)
                db.detach();
            // The default data source connection is closed on every path, even when opening it
            // failed.
            dbService.closeConnById(dbService.defDs);
            // 此行代码必须在所有关闭资源退出之后
           dbService.clean();
        }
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
        logger.info("in TransactionManagerAround4Drds.around");
        logger.info("isTenant : {}",isTenant);
        // Remains null when multi-tenancy is off; doAround uses it only when isTenant is true.
        String tenantId = null;
        if (isTenant){
            // Within a web request the tenant id is read from the session and stored via
            // putTenant; without request attributes the tenant dbService already holds is reused.
            // A null id is passed on unchecked.
            RequestAttributes ra = RequestContextHolder.getRequestAttributes();
            if(ra != null){
                ActCtx ac = ActCtx.getInstance();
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
        try {
            return txnAround(pjp,tenantId);
        }
        finally {
            logger.info("out TransactionManagerAround4Drds.around");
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
        Txn txn = null;
        Conn con = null;
        // Read only when a transaction applies; otherwise gts stays null and no extra SQL runs.
        GTS gts = null;
        boolean txnAround = false;

        //获取被拦截方法
        Method method = ((MethodSignature) pjp.getSignature()).getMethod();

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
                    Class clazz = pjp.getTarget().getClass();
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
                        // Class TxnConn is consulted only when the class carries neither Txn nor
                        // Conn.
                        if (clazz.isAnnotationPresent(TxnConn.class)) {
                            txnAround = true;
                        }
                    }
                }
            }
            // GTS comes from the method only, so a class-level transaction with a method GTS still
            // runs its SQL, while a GTS on the class is ignored.
            if (txnAround && method.isAnnotationPresent(GTS.class)) {
                gts = method.getAnnotation(GTS.class);
            }
        }
        // Checks run before any transaction starts, so an invalid annotation fails the call
        // without opening connections.
        annotationCheck(txn, con, pjp.getTarget().getClass().getName(), method.getName());
        return doAround(pjp, txn, con, gts, txnAround, tenantId);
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
    private void annotationCheck(Txn txn, Conn con, String clazz, String method) throws Exception {
        if (txn != null) {
            String txnId = txn.id();

            if (txnId.trim().equals("")) {
                throw new Exception(
                        "id of annotation Txn in class [" + clazz + "] method [" + method + "] " + "can not be empty!");
            }
        }
        // ids[i] is paired with names[i] in doAround, so both arrays must be non-empty, without
        // blank entries, and equal in length; ids {a} with names {x, y} is rejected.
        if (con != null) {
            //dsIds
            String[] ids = con.ids();
            if (ids.length == 0) {
                throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] "
                        + "can not be an empty array!");
            }
            for (String id : ids) {
                if (id == null || id.trim().equals("")) {
                    throw new Exception("dsIds of annotation Conn in class [" + clazz + "] method [" + method + "] "
                            + "can not have null or empty member!");
                }
            }
            String[] dbNames = con.names();
            if (dbNames.length == 0) {
                throw new Exception("dbNames of annotation Conn in class [" + clazz + "] method [" + method + "] "
                        + "can not be an empty array!");
            }
            for (String dbName : dbNames) {
                if (dbName == null || dbName.trim().equals("")) {
                    throw new Exception("dbNames of annotation Conn in class [" + clazz + "] method [" + method + "] "
                            + "can not have null or empty member!");
                }
            }

            if (ids.length != dbNames.length) {
                throw new Exception("dsIds and dbNames of annotation Conn in class [" + clazz + "] method [" + method
                        + "] must have same depth!");
            }

        }
    }

    /**
     * 处理事务
     *
     * @param pjp    正在处理的连接点
     * @param txn    事务注解@Txn
     * @param con    数据库连接注解@Conn
     * @param gts    注解@GTS，事务前后执行的SQL
     * @param around true，做事务处理；
     * @return 注解应用的方法的返回值
     * @throws Throwable 注解应用方法中的异常
     */
    private Object doAround(ProceedingJoinPoint pjp, Txn txn, Conn con, GTS gts, boolean around, String tenantId)
            throws Throwable {
        // Names attached by this call; the finally block detaches only these before closing
        // connections.
        Set<String> attached = new HashSet<String>();
        try {
            if (around) {
                if (txn != null) {
                    logger.info("Use customized txn, ID: {}, Timeout: {}", txn.id(), txn.timeout());
                    dbService.beginTxnById(txn.id(), txn.timeout());
                } else {
                    if(isTenant)
                        dbService.beginTxn(tenantId);
                    else
                        dbService.beginTxn();
                }
                if (con != null) {
                    logger.info("Use customized con, IDs: {}, Names: {}", con.ids(), con.names());
                    String[] ids = con.ids();
                    if (ids != null && ids.length > 0) {
                        String[] dbNames = con.names();
                        for (int i = 0; i < ids.length; i++) {
                            Connection conn =dbService.openConnById(ids[i]);
                            // Every configured name is attached and recorded with no check for an
                            // existing connection, so each one is detached again in the finally
                            // block.
                            new DB(dbNames[i]).attach(conn);
                            attached.add(dbNames[i]);
                        }
                    }
                } else {
                    if(isTenant){
                        Connection conn =dbService.openConn(tenantId);
                        // The default connection is likewise attached without checking
                        // Base.hasConnection and recorded as default.
                        Base.attach(conn);
                        attached.add("default");
                    }
                    else{
                        Connection conn =dbService.openConn();
                        Base.attach(conn);
                        attached.add("default");
                    }
                }
                // preSql runs after the connections are attached and inside the open transaction,
                // through Base, the default-named connection; its result is discarded, and a null
                // or blank value is skipped.
                if (gts != null) {
                    String preSql = gts.preSql();
                    if (preSql != null && !preSql.trim().equals("")) {
                        Base.findAll(preSql);
                    }
                }
            }
            Object object = pjp.proceed();
            if (around) {
                // postSql runs before the commit, so if it throws, the catch block rolls the
                // transaction back instead.
                if (gts != null) {
                    String postSql = gts.postSql();
                    if (postSql != null && !postSql.trim().equals("")) {
                        Base.findAll(postSql);
                    }
                }
                dbService.endTxn(true);
            }
            return object;
        } catch (Throwable e) {
            // Failures from beginning the transaction, opening connections, the GTS statements or
            // the target are logged by message, rolled back when around is true, and rethrown
            // unchanged.
            logger.error(e.getMessage());
            if (around) {
                dbService.endTxn(false);
            }
            throw e;
        } finally {
            if (around) {
                // Releases in the same ids/names pairing as the attach step. Each name this call
                // attached is detached before its connection is closed.
                if (con != null) {
                    String[] ids = con.ids();
                    if (ids != null && ids.length > 0) {
                        String[] dbNames = con.names();
                        for (int i = 0; i < ids.length; i++) {
                            if (attached.remove(dbNames[i]))
                                new DB(dbNames[i]).detach();
                            // Each id's connection is closed whether or not its name was detached
                            // here.
                            dbService.closeConnById(ids[i]);
                        }
                    }
                } else {
                    if (attached.remove("default"))
                        Base.detach();
                    // closeConn takes no tenant argument and serves both the tenant and the
                    // non-tenant open.
                    dbService.closeConn();
                }
                // 此行代码必须在所有关闭资源退出之后
                dbService.clean();
            }
        }
    }
}
