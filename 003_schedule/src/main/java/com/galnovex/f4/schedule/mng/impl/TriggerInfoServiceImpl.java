/*
 * Stores, updates, deletes and pages through rows of the F4_TRIGGER_TASK table for TriggerInfo
 * objects, using the DBServiceImpl and SchConstant beans taken from a Spring context. Each public
 * method without a Connection parameter follows the same order. It begins the default transaction
 * with the configured timeout, opens the default connection and runs the statement, then ends the
 * transaction as successful. On any Throwable it ends the transaction as failed and throws a
 * SchDaoException, and dbService.clean() runs in finally. The Connection overloads of save and del
 * leave transactions alone, so the list variants can run many statements inside one transaction.
 * The SQL for inserts, updates, deletes and filtered queries is built by SqlUtil from the object's
 * fields.
 */
package com.galnovex.f4.schedule.mng.impl;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.db.PageQuery;
import com.galnovex.f4.schedule.db.SchJdbc;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.mng.ITriggerInfoService;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;
import com.galnovex.f4.common.balancer.utils.NodeUtil;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class TriggerInfoServiceImpl implements ITriggerInfoService {

	private final Logger log = LoggerFactory.getLogger("TriggerInfoServiceImpl");

	private DBServiceImpl dbService;

	private SchConstant schConstant;

	/**
	 * Looks up both beans by type once; the context must hold exactly one bean of each type or
	 * getBean fails here.
	 */
	public TriggerInfoServiceImpl(ApplicationContext appCtx) {
		this.dbService = appCtx.getBean(DBServiceImpl.class);
		this.schConstant = appCtx.getBean(SchConstant.class);
	}

	@Override
	public String save(TriggerInfo triggerInfo) throws SchDaoException {
		if (triggerInfo == null) {
			throw new SchDaoException("save error,parameter is null.");
		}

		String triggerInfoId = null;

		try {
			// The transaction begins before the connection is opened, and any error after this
			// point, including one from the nested save, reaches the catch below and ends it as
			// failed.
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			triggerInfoId = save(conn, triggerInfo);
			dbService.endTxn(true);

		} catch (Throwable t) {
			try {
				// If ending the transaction as failed itself throws, that exception is wrapped and
				// thrown in place of the original cause.
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException(
					"save triggerInfo to database error.cause:" + t.getMessage(), t);

		} finally {
			// Runs on success and failure alike, after endTxn, so whatever dbService set up for
			// this call is released before the next one.
			dbService.clean();
		}

		return triggerInfoId;
	}

	/**
	 * Inserts one row on the caller's connection without beginning or ending a transaction, so
	 * ending it is the caller's job; returns the id used for task_plan_id.
	 */
	@Override
	public String save(Connection conn, TriggerInfo triggerInfo) throws SchDaoException {
		if (triggerInfo == null) {
			throw new SchDaoException("save error,parameter is null.");
		}

		StringBuffer sql = new StringBuffer("insert into F4_TRIGGER_TASK (");
		String triggerInfoId = triggerInfo.getTaskPlanId();
		try {
			List<Object> params = new LinkedList<Object>();
			StringBuffer fieldSb = new StringBuffer(" ");
			StringBuffer valSb = new StringBuffer("values(");

			// A null id is replaced by NodeUtil.getUUID() and written back into the caller's
			// object, so the generated id is both inserted and visible to the caller afterwards; a
			// non-null id is kept as given.
			if (triggerInfo.getTaskPlanId() == null) {
				triggerInfoId = (triggerInfo.getTaskPlanId() == null ?
						NodeUtil.getUUID() : triggerInfo.getTaskPlanId());
				triggerInfo.setTaskPlanId(triggerInfoId);
			}

			SqlUtil.genInsertSqlAndParams(triggerInfo, fieldSb, valSb, params);
			// Drops the last character of each buffer before closing the parentheses, so SqlUtil's
			// output must end with one surplus character; if it appended nothing, fieldSb would
			// lose its leading space and valSb its '('.
			sql.append(fieldSb.deleteCharAt(fieldSb.length() - 1)).append(") ")
					.append(valSb.deleteCharAt(valSb.length() - 1)).append(") ");
			SchJdbc schJdbc = new SchJdbc(conn);
			schJdbc.execute(sql.toString(), params.toArray());
			return triggerInfoId;
		} catch (Throwable t) {
			throw new SchDaoException(
					"save triggerInfo to database error.cause:" + t.getMessage(), t);
		}
	}

	/**
	 * All inserts share one connection and transaction, so one failing item ends the transaction
	 * as failed and no id list is returned; ids come back in list order.
	 */
	@Override
	public List<String> save(List<TriggerInfo> triggerInfos) throws SchDaoException {
		List<String> tiIds = new LinkedList<String>();
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			// The check runs after the transaction began, so a null or empty list ends it as
			// failed and surfaces as "save triggerInfo to database error.cause:save
			// error,parameter is null.".
			if (triggerInfos != null && !triggerInfos.isEmpty()) {
				for (TriggerInfo ti : triggerInfos) {
					tiIds.add(save(conn, ti));
				}
			} else {
				log.warn("save error,parameter is null.");
				throw new SchDaoException("save error,parameter is null.");
			}
			dbService.endTxn(true);
			return tiIds;
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException(
					"save triggerInfo to database error.cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

	}

	/**
	 * valObj supplies the SET columns and condObj the WHERE conditions, both turned into
	 * placeholders and params by SqlUtil; returns the count from JdbcTemplate.execute.
	 */
	@Override
	public int update(TriggerInfo valObj, TriggerInfo condObj) throws SchDaoException {
		if (valObj == null || condObj == null) {
			throw new SchDaoException("update error,parameter is null.");
		}

		StringBuffer sql = new StringBuffer("update F4_TRIGGER_TASK set ");
		int cnt = 0;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			List<Object> params = new LinkedList<Object>();
			StringBuffer setSb = new StringBuffer(" ");
			// Starts from an always-true condition that SqlUtil's conditions are appended to; if
			// none are added, every row is updated.
			StringBuffer whSb = new StringBuffer(" where 1=1 ");
			SqlUtil.genUpdateSqlAndParams(valObj, condObj, setSb, whSb, params);
			sql.append(setSb);
			sql.append(whSb);
			JdbcTemplate jt = new JdbcTemplate(conn);
			cnt = jt.execute(sql.toString(), params.toArray());
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException(
					"update triggerInfo error.cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

		return cnt;
	}

	/**
	 * Wraps del(Connection, ...) in its own transaction on the default connection.
	 */
	@Override
	public int del(TriggerInfo triggerInfo) throws SchDaoException {
		if (triggerInfo == null) {
			throw new SchDaoException("del error,parameter is null.");
		}

		int cnt = 0;

		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			cnt = del(conn, triggerInfo);
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException(
					"del triggerInfo error.cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

		return cnt;
	}

	@Override
	public int del(Connection conn, TriggerInfo triggerInfo) throws SchDaoException {
		if (triggerInfo == null) {
			throw new SchDaoException("del error,parameter is null.");
		}

		StringBuffer sql = new StringBuffer("delete from F4_TRIGGER_TASK ");
		int cnt = 0;

		try {
			List<Object> params = new LinkedList<Object>();
			// If genDelSqlAndParams adds no conditions, the delete matches every row of
			// F4_TRIGGER_TASK.
			StringBuffer whSb = new StringBuffer(" where 1=1 ");
			SqlUtil.genDelSqlAndParams(triggerInfo, whSb, params);
			sql.append(whSb);
			JdbcTemplate jt = new JdbcTemplate(conn);
			cnt = jt.execute(sql.toString(), params.toArray());

		} catch (Throwable t) {
			log.error("del triggerInfo error.cause:{}",t.getMessage(),t);
			throw new SchDaoException(
					"del triggerInfo error.cause:" + t.getMessage(), t);

		}

		return cnt;
	}

	/**
	 * Deletes each item on one shared connection and transaction and returns the sum of the
	 * counts, e.g. counts 1, 0 and 2 give 3. An empty list ends the transaction as successful and
	 * returns 0; a null list throws NullPointerException at the loop, which ends it as failed and
	 * is wrapped.
	 */
	@Override
	public int del(List<TriggerInfo> triggerInfos) throws SchDaoException {
		int cnt = 0;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			for (TriggerInfo ti : triggerInfos) {
				cnt += del(conn, ti);
			}
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException(
					"del triggerInfo error.cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}
		return cnt;
	}

	@Override
	public int delById(String tiId) throws SchDaoException {
		// Blank ids such as "  " are rejected before any transaction is begun.
		if (tiId == null || tiId.trim().equals("")) {
			throw new SchDaoException("del triggerInfo error,parameter is null.");
		}

		StringBuffer sql = new StringBuffer("delete from F4_TRIGGER_TASK where task_plan_id = ?");

		int cnt = 0;

		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			List<Object> params = new LinkedList<Object>();
			params.add(tiId);
			JdbcTemplate jt = new JdbcTemplate(conn);
			cnt = jt.execute(sql.toString(), params.toArray());
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			log.error("del triggerInfo error.cause:{}",t.getMessage(),t);
			throw new SchDaoException(
					"del triggerInfo error.cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

		return cnt;
	}

	/**
	 * A null triggerInfo gives no WHERE clause and null params, so every row is paged; otherwise
	 * SqlUtil adds conditions. Rows come back as column maps via JdbcTemplate.defRowMapper, and
	 * pageSize and curPage go to SchJdbc unchanged.
	 */
	@Override
	public PageQuery<Map<String, Object>> query(TriggerInfo triggerInfo, int pageSize, int curPage)
			throws SchDaoException {
		StringBuffer sql = new StringBuffer("select * from F4_TRIGGER_TASK");
		PageQuery<Map<String, Object>> pq = null;

		try {
			List<Object> params = null;
			if (triggerInfo != null) {
				StringBuffer whSb = new StringBuffer(" where 1=1 ");
				params = new LinkedList<Object>();
				SqlUtil.genPQSqlAndParams(triggerInfo, whSb, params);
				sql.append(whSb);
			}

			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			SchJdbc sj = new SchJdbc(conn);
			pq = sj.query(sql.toString(), params != null ? params.toArray() : null, JdbcTemplate.defRowMapper, pageSize, curPage);
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException("page query error,cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

		return pq;
	}

	/**
	 * Returns the first matching row as a column map, or null when nothing matches; id is passed
	 * to the query without a null check.
	 */
	@Override
	public Map<String, Object> selectById(String id) throws SchDaoException {

		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			SchJdbc sj = new SchJdbc(conn);
			List<Map<String, Object>> ret = sj.query("select * from F4_TRIGGER_TASK where task_plan_id = ? ",
					JdbcTemplate.defRowMapper,
					new Object[]{id});
			dbService.endTxn(true);
			return ret != null && ret.size() > 0 ? ret.get(0) : null;

		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException("select by id error," + t.getMessage(), t);

		} finally {
			dbService.clean();
		}

	}

	/**
	 * Runs caller-supplied SQL and params through SchJdbc paging with the given row mapper, under
	 * the same transaction handling as the other methods.
	 */
	@Override
	public <T> PageQuery<T> query(String sql, Object[] params, JdbcTemplate.RowMapper<T> rowCallback, int pageSize, int curPage) throws SchDaoException {
		PageQuery<T> pq = null;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			SchJdbc sj = new SchJdbc(conn);
			pq = sj.query(sql, params, rowCallback, pageSize, curPage);
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(e.getMessage(), e);
			}
			throw new SchDaoException("page query error,cause:" + t.getMessage(), t);

		} finally {
			dbService.clean();
		}
		return pq;
	}
}
