/*
 * Guards a scheduled task so that only one node runs it at a time, using a row in F4_TASK_LOCK
 * keyed by resId with status 1 for held and 0 for free. lock() opens a transaction on the tenant's
 * or the default data source, then reads the row. If the row is absent it inserts it as held;
 * otherwise it claims the row with a conditional update. unlock() sets a held row back to free.
 * Both methods commit on success, roll back and rethrow a wrapped exception on any Throwable, and
 * always end with dbService.clean().
 */
package com.galnovex.f4.schedule.task.locks;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.ITaskLock;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.utils.LogUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.springframework.context.ApplicationContext;

/**
 * @Description 单例调度控制
 */
public class TaskLockByDB implements ITaskLock {
  private static Logger log = LogUtil.getLogger("TaskLockByDB");

  private SchConstant schConstant;

  private DBServiceImpl dbService;

  /**
   * Value of lock_id, so one row stands for one guarded resource.
   */
  private String resId = null;

  /**
   * Lock lifetime in milliseconds: a held row whose update_date is at or before now minus expiry
   * can be taken over.
   */
  private long expiry = 0;

  /**
   * Picks the tenant transaction and connection in tenant mode; it is compared with equals there,
   * so it must be non-null in that mode.
   */
  private String tenantId = null;

  public TaskLockByDB(ApplicationContext appCtx, String resId, long expiry, String tenantId) {
    this.resId = resId;
    this.expiry = expiry;
    this.tenantId = tenantId;
    this.schConstant = appCtx.getBean(SchConstant.class);
    this.dbService = appCtx.getBean(DBServiceImpl.class);
  }

  /**
   * 锁定
   */
  public boolean lock() throws Exception {
    boolean isRunnable = false;
    // The where clause is the claim: it matches a free row, or a held row last touched at or
    // before the cutoff. With expiry 60000, a row held for 90000 ms matches and a row held for
    // 30000 ms does not.
    String updSql =
        "update F4_TASK_LOCK set status = ?, update_date = ? where lock_id = ? and (status = ? or (status = ? and update_date <= ? ))";
    String sltSql = "select * from f4_task_lock where lock_id = ?";
    String istSql =
        "insert into f4_task_lock (lock_id,status,update_date,create_date) values(?,?,?,?)";
    Connection conn = null;
    try {
      // 在这里开启事务
      if (dbService.isTenantMode()) {
        if (tenantId.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)) {
          dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
          conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
        } else {
          dbService.beginTxn(tenantId);
          conn = dbService.openConn(tenantId);
        }
      } else {
        dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
        conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
      }

      Object[] sltParams = new Object[] {resId};
      JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
      // The mapped STATUS and UPDATE_DATE values, with CREATE_DATE used when UPDATE_DATE is null,
      // are not read again; only whether the list is empty decides the branch.
      List<Map<String, Object>> retList = jdbcTemplate.query(sltSql,
          new JdbcTemplate.RowMapper<Map<String, Object>>() {
            @Override
            public Map<String, Object> mapper(ResultSet rs) throws Exception {
              Map<String, Object> map = new HashMap<String, Object>();
              map.put("STATUS", rs.getInt("STATUS"));
              map.put("UPDATE_DATE", rs.getTimestamp("UPDATE_DATE") == null ? rs.getTimestamp("CREATE_DATE") : rs.getTimestamp("UPDATE_DATE"));
              return map;
            }
          }, sltParams);
      if (retList == null || retList.isEmpty()) {
        log.info("singleton lock@{} not exist, add singleton lock", resId);
        Object[] istParams = new Object[] {resId, 1, new Date(), new Date()};
        // 添加锁
        int cnt =jdbcTemplate.execute(istSql, istParams);
        if (cnt == 1) {
          // 添加成功则可以进行调度
          log.info("add singleton lock@{} success.", resId);
          isRunnable = true;
        }else {
          // 添加失败则不能进行调度
          log.info("add singleton lock@{} fail.", resId);
        }
      }
      // Tested separately rather than as an else, but retList is unchanged by the insert, so a
      // freshly inserted row never reaches the update.
      if(retList != null && !retList.isEmpty()) {
        log.info("found singleton lock@{}, modify singleton lock@{} status.", resId, resId);
        // 锁存在：锁空闲或已超时则更改锁定状态
        Object[] updParams = new Object[] {1, new Date(), resId, 0, 1, new Date(System.currentTimeMillis()-expiry)};
        int cnt =jdbcTemplate.execute(updSql, updParams);
        if(cnt == 1) {
          log.info("modify singleton lock@{} status success.", resId);
          isRunnable = true;
        }else {
          log.warn("modify singleton lock@{} status fail.", resId);
        }
      }
      // Commits only after the insert or update has decided isRunnable, so the claim becomes
      // visible together with the result.
      dbService.endTxn(true);
    } catch (Throwable t) {
      dbService.endTxn(false);
      throw new Exception(new StringBuilder("check task isRunnable error,").append(t.getMessage()).toString(), t);
    } finally {
      dbService.clean();
    }
    log.info(isRunnable ? "add or modify singleton lock@{} success." : "add or modify singleton lock@{} fail.", resId);
    return isRunnable;
  }

  /**
   * 释放锁
   */
  public void unlock() throws Exception {
    String updSql = "update F4_TASK_LOCK set status = ?, update_date = ? where lock_id = ? and status = ?";
    Connection conn = null;
    try {
      // 在这里开启事务
      if (dbService.isTenantMode()) {
        if (tenantId.equals(SchConstant.SCH_GS_TASK_SCHEMA_NAME)) {
          dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
          conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
        } else {
          dbService.beginTxn(tenantId);
          conn = dbService.openConn(tenantId);
        }
      } else {
        dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
        conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
      }

      // Only a held row (status 1) is set to free with a new update_date; a missing or already
      // free row gives a count of 0, which is logged, not thrown.
      Object[] updParams = new Object[] {0, new Date(), resId, 1};
      JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
      // 将锁状态置为空闲
      int cnt = jdbcTemplate.execute(updSql, updParams);
      dbService.endTxn(true);
      // 锁定状态更新成功
      if (cnt == 1) {
        log.info("unlock singleton lock@{} success.", resId);
      }else {
        log.info("unlock singleton lock@{} fail.", resId);
      }
    } catch (Throwable t) {
      dbService.endTxn(false);
      throw new Exception("unlock singleton task error,", t);
    } finally {
      dbService.clean();
    }
  }

  /**
   * 判断是否超时
   * 
   * @param expiry 超时时间
   * @param date 更新时间 date
   */
  private boolean isExpiry(long expiry, Date date) {
    log.debug("expiry=====>>", expiry);
    // True when date is strictly earlier than now minus expiry; with expiry 5000, a date 6000 ms
    // old is expired and one 5000 ms old is not.
    return date.before(new Date(System.currentTimeMillis() - expiry));
  }
}
