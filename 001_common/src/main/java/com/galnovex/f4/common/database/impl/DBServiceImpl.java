/*
 * Gives each thread at most one Spring transaction plus the JDBC connections opened under it, kept
 * in static thread-locals that every instance shares. Callers begin a transaction, open
 * connections, end the transaction and finally call clean. Ending commits or rolls back each open
 * connection before the transaction manager does the same, then closes the connections. In
 * multi-tenant mode a tenant ID, passed in or stored on the thread, is mapped through the tenant
 * service to a transaction manager name, a data source name and a schema; otherwise the configured
 * defaults are used. Managers and data sources are looked up as application context beans first
 * and then through the data source service.
 */
package com.galnovex.f4.common.database.impl;

import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.DBUtil;
import com.galnovex.f4.common.database.DataSourceService;
import com.galnovex.f4.common.database.TenantService;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.XAConnection;
import javax.sql.XADataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.jta.JtaTransactionManager;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Supports both <br>
 * <li>single tenant : use the default txn, dataSource and schema to get txn and conn.</li>
 * <li>multi tenant : resolve dataSource name, txn name and schema of the tenant via tenantService, then get txn and
 * conn from the application context or dataSourceService.</li>
 */
public class DBServiceImpl implements DBService {

  private static final Logger logger = LoggerFactory.getLogger(DBServiceImpl.class);

  /**
   * Per thread, maps a transaction manager name to its status; doBeginTxn never lets it hold more
   * than one entry.
   */
  private static ThreadLocal<HashMap<String, TransactionStatus>> tlTxn = new ThreadLocal<HashMap<String, TransactionStatus>>();
  /**
   * Per thread, maps a key to the connection opened under the current transaction: the data source
   * name alone, or name + '#' + schema when a schema is given. Entries stay after closing until
   * clean clears the map.
   */
  private static ThreadLocal<HashMap<String, Connection>> tlCon = new ThreadLocal<HashMap<String, Connection>>();
  /**
   * Per thread current tenant ID, read by the no-argument overloads and getConn() in tenant mode.
   * putTenant sets it, the first openConn(id) sets it when none is set, and clean resets it.
   */
  private static ThreadLocal<String> tlTid = new ThreadLocal<String>();

  @Autowired
  ApplicationContext ac;
  /**
   * Decides in every overload whether an ID is a tenant ID to resolve or a bean name used as
   * given.
   */
  @Value("${f4.multi.tenant}")
  public boolean isTenant = false;
  /**
   * Transaction manager name used by beginTxn() outside tenant mode, and by the data source
   * service's own loads.
   */
  @Value("${f4.def.txn}")
  public String defTxn;
  /**
   * Data source name used by openConn() and closeConn() outside tenant mode; openConnById switches
   * a connection to this data source onto defSchema.
   */
  @Value("${f4.def.ds}")
  public String defDs;
  @Value("${f4.def.schema}")
  public String defSchema;
  /**
   * Tenant mode calls this without a null check, so it has to be present when f4.multi.tenant is
   * true.
   */
  @Autowired(required = false)
  private TenantService tenantService;
  /**
   * Fallback lookup for transaction managers and data sources that are not context beans.
   */
  @Autowired(required = false)
  private DataSourceService dataSourceService;


  /**
   * In tenant mode the thread's tenant is used, so putTenant must come first or the empty-ID check
   * throws; otherwise the default manager is used with no timeout.
   */
  @Override
  public void beginTxn() throws Exception {
    if (isTenant) {
      beginTxn(tlTid.get());
    } else {
      beginTxnById(defTxn, -1);
    }
  }

  /**
   * The -1 timeout leaves the manager's default, since doBeginTxn applies only positive values.
   */
  @Override
  public void beginTxn(String id) throws Exception {
    beginTxn(id, -1);
  }

  /**
   * In tenant mode id is a tenant ID replaced by its transaction manager name; otherwise id is the
   * manager name itself.
   */
  @Override
  public void beginTxn(String id, int timeout) throws Exception {
    if (isTenant) {
      String tenantId = id;
      if (tenantId == null || tenantId.trim().length() == 0) {
        throw new Exception("Tenant ID can not be empty in multiTenant mode!");
      }
      id = tenantService.getTxnName(tenantId);
      if (id == null || id.trim().length() == 0) {
        throw new Exception("Can not find txn manager bean for tenant: " + tenantId);
      }
    }
    beginTxnById(id, timeout);
  }

  @Override
  public void beginTxnById(String txnId, int timeout) throws Exception {
    doBeginTxn(txnId, timeout);
  }

  /**
   * The status entry is not removed here; it stays marked completed until doBeginTxn replaces it
   * or clean clears it.
   */
  @Override
  public void endTxn(boolean isCommit) throws Exception {
    HashMap<String, TransactionStatus> tlMap = tlTxn.get();
    if (tlMap != null && tlMap.size() != 0) {
      // A HashMap has no defined key order, but doBeginTxn keeps a single entry, so this is always
      // that entry.
      String key = (String) tlMap.keySet().toArray()[0];// get the first as the current txn
      TransactionStatus ts = tlMap.get(key);
      // A completed txn returns early, so its connections are not committed here, but those still
      // open (e.g. when the manager's commit failed) are closed.
      if (ts.isCompleted()) {
        logger.info("txn already completed : {}={}@{}", key, ts.getClass().getSimpleName(),
            Integer.toHexString(ts.hashCode()));
        if (tlCon.get() != null) {
          for (Connection c : tlCon.get().values()) {
            if (!c.isClosed()) {
              c.close();
            }
          }
        }
        return;
      }
      // Uses the same lookup as doBeginTxn, so the manager that began the status is the one that
      // ends it.
      PlatformTransactionManager ptm = null;
      if (ac.containsBean(key)) {
        ptm = (PlatformTransactionManager) ac.getBean(key);
      } else if (dataSourceService != null) {
        ptm = dataSourceService.getTxn(key);
      }
      // Plain DataSource connections had auto-commit turned off in openConnById, so their work
      // ends only through these explicit calls.
      if (!(ptm instanceof JtaTransactionManager)) { // no need to commit connection if under JTA mode
        // commit or rollback the underlying connections explicitly
        Connection conn = null;
        if (tlCon.get() != null && tlCon.get().size() > 0) {
          for (String conId : tlCon.get().keySet()) {
            conn = tlCon.get().get(conId);
            // A connection closed during the txn, e.g. by closeConn, is skipped.
            if (conn.isClosed()) {
              continue;
            }
            if (isCommit) {
              conn.commit();
            } else {
              conn.rollback();
            }
          }
        }
      }
      // An exception from a connection above skips this call and the closing below, so the status
      // stays not completed and clean logs it.
      if (isCommit) {
        ptm.commit(ts);
        logger.info("Commit txn : {}={}@{}", key, ts.getClass().getSimpleName(), Integer.toHexString(ts.hashCode()));
      } else {
        ptm.rollback(ts);
        logger.info("Rollback txn : {}={}@{}", key, ts.getClass().getSimpleName(), Integer.toHexString(ts.hashCode()));
      }
      // close the conns only after the txn has been committed or rolled back
      if (tlCon.get() != null && tlCon.get().size() > 0) {
        // A key is split at its first '#' back into data source and schema, so doCloseConn
        // rebuilds the same key: 'ds1#s1' gives ('ds1', 's1') and 'ds1' gives ('ds1', null).
        int idx = -1;
        for (String cid : tlCon.get().keySet()) {
          idx = cid.indexOf("#");
          if (idx > 0) {
            doCloseConn(cid.substring(0, idx), cid.substring(idx + 1));
          } else {
            doCloseConn(cid, null);
          }
        }
      }
    } else {
      logger.info("No txn exist!");
    }
  }

  @Override
  public Connection openConn() throws Exception {
    if (isTenant) {
      return openConn(tlTid.get());
    } else {
      return openConnById(defDs);
    }
  }

  /**
   * In tenant mode the key comes from the tenant's data source name and schema. Outside tenant
   * mode id is a data source name with no schema, so only defDs gets a schema switch.
   */
  @Override
  public Connection openConn(String id) throws Exception {
    if (isTenant) {
      String tenantId = null;
      if (id != null && id.trim().length() != 0) {
        tenantId = id.trim();
        id = tenantService.getDataSourceName(tenantId);
        if (id == null || id.trim().length() == 0) {
          throw new Exception("Can not find dataSource name for tenant: " + tenantId);
        }
        if (tlTid.get() == null) {// set a default tenant for the current thread
          tlTid.set(tenantId);
        }
        return openConnById(id, tenantService.getSchemaName(tenantId));
      } else {
        throw new Exception("Tenant ID can not be empty in multiTenant mode!");
      }
    } else {
      return openConnById(id);
    }
  }

  @Override
  public Connection openConnById(String dsId) throws Exception {
    return openConnById(dsId, null);
  }

  @Override
  public void closeConn() throws Exception {
    if (isTenant) {
      closeConn(tlTid.get());
    } else {
      closeConnById(defDs);
    }
  }

  /**
   * Resolves the same name and schema that openConn(id) used, so it closes the matching
   * connection.
   */
  @Override
  public void closeConn(String id) throws Exception {
    if (isTenant) {
      String tenantId = null;
      if (id != null && id.trim().length() != 0) {
        tenantId = id.trim();
        id = tenantService.getDataSourceName(tenantId);
        if (id == null || id.trim().length() == 0) {
          throw new Exception("Can not find dataSource name for tenant: " + tenantId);
        }
        // The entry stays in tlCon after closing until clean(), but openConn with the same tenant
        // opens a new connection in its place.
        doCloseConn(id, tenantService.getSchemaName(tenantId));
      } else {
        throw new Exception("Tenant ID can not be empty in multiTenant mode!");
      }
    } else {
      closeConnById(id);
    }
  }

  @Override
  public void closeConnById(String id) throws Exception {
    doCloseConn(id, null);
  }

  /**
   * Resets the thread's tenant and empties both maps. A connection still open or a transaction not
   * completed is only logged, not closed or ended, so this belongs last, e.g. in a finally block;
   * otherwise the maps carry over to the thread's next task.
   */
  @Override
  public void clean() {
    tlTid.set(null);
    if (tlCon.get() != null && tlCon.get().size() > 0) {
      Connection conn = null;
      for (String key : tlCon.get().keySet()) {
        conn = tlCon.get().get(key);
        try {
          if (!conn.isClosed()) {
            logger.error("conn not closed : {}={}@{}", key, conn.getClass().getSimpleName(),
                Integer.toHexString(conn.hashCode()));
          }
        } catch (Throwable t) {
          // ignore and omit all the error to keep the code continue.
        }
      }
      tlCon.get().clear();
    }

    if (tlTxn.get() != null && tlTxn.get().size() > 0) {
      TransactionStatus ts = null;
      for (String key : tlTxn.get().keySet()) {
        ts = tlTxn.get().get(key);
        if (!ts.isCompleted()) {
          logger.error("txn not commit or rollback : {}={}@{}", key, ts.getClass().getSimpleName(),
              Integer.toHexString(ts.hashCode()));
        }
      }
      tlTxn.get().clear();
    }
    logger.info("txn and conn clear.");
  }

  @Override
  public boolean isTenantMode() {
    return isTenant;
  }

  /**
   * Sets the tenant that the no-argument overloads and getConn() use on this thread.
   */
  @Override
  public void putTenant(String tenantId) {
    tlTid.set(tenantId);
  }

  @Override
  public String getTenant() {
    return tlTid.get();
  }

  /* ====================================== private methods ====================================== */

  private void doBeginTxn(String txnId, int timeout) throws Exception {
    // Keeps at most one transaction per thread. The same name reuses the open status, a completed
    // status is dropped first, and any other name while one is open throws. A timeout of 0 or less
    // leaves the manager's default.
    if (txnId == null || txnId.trim().length() == 0) {
      throw new Exception("Can not find txn manager bean --> " + txnId);
    }
    if (tlTxn.get() == null) {
      tlTxn.set(new HashMap<String, TransactionStatus>());
    }
    HashMap<String, TransactionStatus> tlMap = tlTxn.get();
    // A txn that endTxn already completed no longer counts, so a new one begins in its place.
    if (tlMap.size() == 1 && tlMap.values().iterator().next().isCompleted()) {
      tlMap.clear();
    }
    // Beginning the same manager again, e.g. in nested calls, adds no new status, so the first
    // endTxn ends it for every caller.
    TransactionStatus ts = tlMap.get(txnId);
    if (ts != null) {
      logger.info("reuse txn : {}={}@{}", txnId, ts.getClass().getSimpleName(), Integer.toHexString(ts.hashCode()));
      return;
    }
    // Only one txn per thread. A different txn name throws here while the current txn is not
    // completed.
    if (tlMap.size() == 1) {
      String key = (String) tlMap.keySet().toArray()[0];// only support one txn at the same time
      ts = tlMap.get(key);
      logger.error("txn already exists: new->{}; old->{}={}@{}", txnId, key, ts.getClass().getSimpleName(),
          Integer.toHexString(ts.hashCode()));
      throw new Exception(
          "txn already exists:new->" + txnId + "; old->" + key + "=" + ts.getClass().getSimpleName() + "@" + Integer.toHexString(ts.hashCode()));
    } else {
      // With no context bean and no data source service entry, ptm stays null and getTransaction
      // below throws a NullPointerException before anything is stored.
      PlatformTransactionManager ptm = null;
      if (ac.containsBean(txnId)) {
        ptm = (PlatformTransactionManager) ac.getBean(txnId);
      } else if (dataSourceService != null) {
        ptm = dataSourceService.getTxn(txnId);
      }
      DefaultTransactionDefinition dtd = new DefaultTransactionDefinition();
      if (timeout > 0) {
        dtd.setTimeout(timeout);
      }
      ts = ptm.getTransaction(dtd);
      // Stored only after getTransaction returns, so a begin that throws leaves the map as it was.
      tlMap.put(txnId, ts);
      logger.info("begin txn : {}={}@{}", txnId, ts.getClass().getSimpleName(), Integer.toHexString(ts.hashCode()));
    }
  }

  /**
   * 
   * @see DBService#openConnById(String)
   * 
   * @param dsId data source bean name
   * @param schema schema name
   */
  public Connection openConnById(String dsId, String schema) throws Exception {
    if (dsId == null || dsId.trim().length() == 0) {
      throw new Exception("can not found datasource bean ---> " + dsId);
    }
    // A connection can be opened only inside a begun transaction, since endTxn is what commits and
    // closes it.
    if (tlTxn.get() == null || tlTxn.get().size() == 0) {
      throw new Exception("pls create a txn before open conn ---> " + dsId);
    }
    if (tlCon.get() == null) {
      tlCon.set(new HashMap<String, Connection>());
    }
        
    HashMap<String, Connection> tlMap = tlCon.get();
    // Example: dsId 'ds1' with schema 'T1' gives 'ds1#T1'; with a null or blank schema the key is
    // just 'ds1'.
    String key = dsId + ((schema != null && schema.trim().length() > 0) ? "#" + schema : "");
    Connection conn = tlMap.get(key);
    // A reused connection keeps whatever schema it was given when first opened; changeSchema is
    // not run again. A closed one is replaced by a new connection.
    if (conn != null && !conn.isClosed()) {
      logger.info("reuse conn : {}={}@{}", key, conn.getClass().getSimpleName(), Integer.toHexString(conn.hashCode()));
      return conn;
    }
    Object ds = null;
    if (ac.containsBean(dsId)) {
      ds = ac.getBean(dsId);
    } else if (dataSourceService != null) {
      ds = dataSourceService.getDs(dsId);
    }

    // get the conn from either an xa or a normal datasource.
    if (checkDsType(ds, DsType.XA)) {
      // The XA connection is closed when its logical connection is closed.
      final XAConnection xaConn = ((XADataSource) ds).getXAConnection();
      xaConn.addConnectionEventListener(new ConnectionEventListener() {
        @Override
        public void connectionClosed(ConnectionEvent event) {
          try {
            xaConn.close();
          } catch (SQLException e) {
            logger.error(e.getMessage(), e);
          }
        }

        @Override
        public void connectionErrorOccurred(ConnectionEvent event) {
        }
      });
      conn = xaConn.getConnection();
    } else {
      conn = ((DataSource) ds).getConnection();
      // Auto-commit is off so the statements stay pending until endTxn commits or rolls back this
      // connection.
      conn.setAutoCommit(false);
    }

    logger.info("open conn : {}={}@{}", key, conn.getClass().getSimpleName(), Integer.toHexString(conn.hashCode()));
    // Stored before changeSchema, so if the schema switch throws the connection is still tracked
    // and endTxn closes it.
    tlMap.put(key, conn);
    if (schema != null && schema.trim().length() > 0) { // for tenant mode
      changeSchema(conn, schema.trim());
    } else if (defDs.equals(dsId)) { // the default ds uses the default schema
      changeSchema(conn, defSchema);
    }
    return conn;
  }

  /**
   * Closes the connection but keeps its entry, so a later openConnById finds it closed and opens a
   * new one. A missing key is only logged.
   */
  private void doCloseConn(String dsId, String schema) throws Exception {
    String key = dsId + ((schema != null && schema.trim().length() > 0) ? "#" + schema : "");
    HashMap<String, Connection> tlMap = tlCon.get();
    if (tlMap != null && tlMap.size() != 0 && tlMap.get(key) != null) {
      Connection conn = null;
      try {
        conn = tlMap.get(key);
        if (!conn.isClosed()) {
          conn.close();
          logger.info("close conn success : {}={}@{}", key, conn.getClass().getSimpleName(),
              Integer.toHexString(conn.hashCode()));
        }
      } catch (Throwable t) {
        logger.error("close conn error : {}={}@{}", key, conn.getClass().getSimpleName(),
            Integer.toHexString(conn.hashCode()));
        logger.error(t.getMessage(), t);
        // Rethrowing wrapped stops endTxn's closing loop at this connection.
        throw new Exception(t.getMessage(), t);
      }
    } else {
      logger.info("No ds conn exist in current thread : {} ", key);
    }
  }


  /**
   * Picks the schema statements from the database product of the connection. DB2 also puts the
   * schema on the function path. Any other product throws before a statement is created, and the
   * statement is closed in every case.
   */
  public void changeSchema(Connection conn, String schemaName) throws Exception {
    List<String> sqls = new LinkedList<String>();
    if (DBUtil.isOracle(conn)) {
      sqls.add("alter session set current_schema = " + schemaName);
    } else if (DBUtil.isDB2(conn)) {
      sqls.add("set current schema = '" + schemaName + "'");
      sqls.add("set current path = SYSIBM,SYSFUN,SYSPROC,SYSIBMADM," + schemaName);
    } else if (DBUtil.isMySql(conn)) {
      sqls.add("use " + schemaName);
    } else {
      throw new Exception("not support database type: " + conn.getMetaData().getDatabaseProductName());
    }
    Statement statement = null;
    try {
      statement = conn.createStatement();
      for (String sql : sqls) {
        statement.execute(sql);
      }
      logger.debug("change schema {}@{} ---> {} ", conn.getClass().getSimpleName(),
          Integer.toHexString(conn.hashCode()), schemaName);
    } catch (Exception t) {
      logger.error(t.getMessage(), t);
      throw t;
    } finally {
      if (statement != null) {
        statement.close();
      }
    }
  }

  /**
   * Kinds tested by checkDsType; this class checks only XA.
   */
  public static enum DsType {
    BASIC,
    POOL,
    XA
  }

  /**
   * Each kind is an instanceof test on its javax.sql interface, so null matches none and one
   * object may match several kinds.
   */
  public boolean checkDsType(Object cds, DsType type) {
    if (type == DsType.XA) {
      return cds instanceof XADataSource;
    } else if (type == DsType.POOL) {
      return cds instanceof ConnectionPoolDataSource;
    } else if (type == DsType.BASIC) {
      return cds instanceof DataSource;
    } else {
      return false;
    }
  }

  /* ====================================== getters ====================================== */

  /**
   * Just get conn at anytime anywhere after 'beginTxn'
   * 
   * @return the conn of the current tenant, or the first conn of the current thread, or null if none is open
   */
  public Connection getConn() {
    // In tenant mode with a current tenant, the key is rebuilt as name + '#' + schema, the form
    // openConn(id) stores for a non-blank schema. Otherwise the first value in HashMap order is
    // returned, which is the only one when a single connection is open.
    HashMap<String, Connection> tlMap = tlCon.get();
    if (tlMap != null && tlMap.size() > 0) {
      if (isTenant) {
        String tid = tlTid.get();
        if (tid != null) { // get conn by current tenant ID
          return tlMap.get(tenantService.getDataSourceName(tid) + "#" + tenantService.getSchemaName(tid));
        } else { // just get the first conn when no tenant ID
          return tlMap.values().toArray(new Connection[0])[0];
        }
      } else {
        return tlMap.values().toArray(new Connection[0])[0];
      }
    } else {
      return null;
    }
  }

  /**
   * Outside tenant mode id is the exact map key. In tenant mode id is a tenant ID resolved as in
   * getConn(), and a null id returns null.
   */
  public Connection getConn(String id) {
    HashMap<String, Connection> tlMap = tlCon.get();
    if (tlMap != null && tlMap.size() > 0) {
      if (!isTenant) {
        return tlMap.get(id);
      } else {
        if (id != null) {
          return tlMap.get(tenantService.getDataSourceName(id) + "#" + tenantService.getSchemaName(id));
        }
      }
    }
    return null;
  }

  public String getDefDs() {
    return defDs;
  }

  public String getDefTxn() {
    return defTxn;
  }

  public String getDefSchema() {
    return defSchema;
  }

}
