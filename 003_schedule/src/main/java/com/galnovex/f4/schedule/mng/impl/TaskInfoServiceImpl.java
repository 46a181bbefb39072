/*
 * Writes and reads task rows in table f4_task_info. Every public method without a Connection
 * parameter follows one pattern. It begins the default transaction with the timeout from
 * SchConstant, opens a connection on the default data source and schema, runs one statement and
 * calls endTxn(true). On any Throwable it calls endTxn(false) and rethrows a wrapped exception,
 * and dbService.clean() runs in finally. The SQL and its bound parameters come from SqlUtil and
 * use only the TaskInfo's non-null fields, while the overloads that take a Connection leave
 * transaction control to their caller.
 */
package com.galnovex.f4.schedule.mng.impl;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.db.PageQuery;
import com.galnovex.f4.schedule.db.SchJdbc;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.mng.ITaskInfoService;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.common.balancer.utils.NodeUtil;

import java.sql.Connection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class TaskInfoServiceImpl implements ITaskInfoService {

	private final Logger log = LoggerFactory.getLogger("TaskInfoServiceImpl");

	/**
	 * Both fields are fetched once from the Spring context in the constructor; dbService also
	 * supplies the default transaction, data source and schema ids every method uses.
	 */
	private DBServiceImpl dbService;
	private SchConstant schConstant;
	
	public TaskInfoServiceImpl(ApplicationContext appCtx) {
		this.dbService = appCtx.getBean(DBServiceImpl.class);
		this.schConstant = appCtx.getBean(SchConstant.class);
	}
	
	@Override
	public String save(TaskInfo taskInfo) throws SchDaoException {
		if (taskInfo == null) {
			throw new SchDaoException("save error,parameter is null.");
		}
		String taskId = null;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			taskId = save(conn,taskInfo);
			dbService.endTxn(true);
		} catch (Throwable t) {
			// If the rollback itself fails, a ScheduleException carrying the rollback's cause is
			// thrown and the original error is not rethrown.
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new ScheduleException(new StringBuilder("dbService.endTxn(false) error,cause:").append(e.getMessage()).toString(),e);
			}
			throw new SchDaoException(new StringBuilder("save taskInfo to database error.cause:").append(t.getMessage()).toString(),t);
		} finally {
			// Runs on the commit path and the rollback path, including when the catch block
			// throws.
			dbService.clean();
		}
		return taskId;
	}
	
	private String save(Connection conn,TaskInfo taskInfo) throws SchDaoException {
		if (taskInfo == null) {
			throw new SchDaoException("save error,parameter is null.");
		}
		StringBuffer sql = new StringBuffer("insert into f4_task_info (");
		String taskId = null;
		try {
			List<Object> params = new LinkedList<>();
			StringBuffer fieldSb = new StringBuffer(" ");
			StringBuffer valSb = new StringBuffer("values(");
			// 生成Id，作为返回值
			taskId = taskInfo.getTaskId() == null ? NodeUtil.getUUID() : taskInfo.getTaskId();
			taskInfo.setTaskId(taskId);
			SqlUtil.genInsertSqlAndParams(taskInfo, fieldSb, valSb, params);
			// deleteCharAt removes the trailing commas: fieldSb " a,b," and valSb "values(?,?,"
			// become "insert into f4_task_info ( a,b) values(?,?) ".
			sql.append(fieldSb.deleteCharAt(fieldSb.length()-1)).append(") ")
					.append(valSb.deleteCharAt(valSb.length()-1)).append(") ");
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			// The result of execute is not used; the method returns the task id.
			jdbcTemplate.execute(sql.toString(), params.toArray());
		} catch (Throwable t) {
			throw new SchDaoException(new StringBuilder("save taskInfo to database error.cause:").append(t.getMessage()).toString(),t);
		}
		return taskId;
	}

	@Override
	public int update(TaskInfo valObj, TaskInfo condObj) throws SchDaoException {
		if (valObj == null || condObj == null) {
			throw new SchDaoException("update error,parameter is null.");
		}
		StringBuffer sql = new StringBuffer("update f4_task_info set ");
		int cnt = 0;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			List<Object> params = new LinkedList<>();
			StringBuffer setSb = new StringBuffer(" ");
			// Starting with 1=1 lets every condition begin with "and". If condObj has no non-null
			// field, the statement keeps only where 1=1, which matches every row.
			StringBuffer whSb = new StringBuffer(" where 1=1 ");
			// With column s set in valObj and column c set in condObj, the SQL is "update
			// f4_task_info set  s=? where 1=1 and c=? ", with params [s value, c value].
			SqlUtil.genUpdateSqlAndParams(valObj, condObj, setSb ,whSb, params);
			sql.append(setSb);
			sql.append(whSb);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			// The value from execute is what the method returns.
			cnt = jdbcTemplate.execute(sql.toString(), params.toArray());
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(new StringBuilder("dbService.endTxn(false) error,cause:").append(e.getMessage()).toString(),e);
			}
			throw new SchDaoException(new StringBuilder("update taskInfo error.cause:").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
		return cnt;
	}
	
	@Override
	public int del(TaskInfo taskInfo) throws SchDaoException {
		if (taskInfo == null) {
			throw new SchDaoException("del error,parameter is null.");
		}
		int cnt = 0;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			// Delegates to the Connection overload inside this method's own transaction.
			cnt = del(conn,taskInfo);
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(new StringBuilder("dbService.endTxn(false) error,cause:").append(e.getMessage()).toString(),e);
			}
			throw new SchDaoException(new StringBuilder("del taskInfo error.cause:").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
		return cnt;
	}
	
	/**
	 * Runs on the caller's connection and does not begin or end a transaction, so commit and
	 * rollback stay with the caller. A TaskInfo with no non-null field leaves only where 1=1, so
	 * the delete applies to the whole table.
	 */
	public int del(Connection conn,TaskInfo taskInfo) throws SchDaoException {
		if (taskInfo == null) {
			throw new SchDaoException("del error,parameter is null.");
		}
		StringBuffer sql = new StringBuffer("delete from f4_task_info ");
		int cnt = 0;
		try {
			List<Object> params = new LinkedList<>();
			StringBuffer whSb = new StringBuffer(" where 1=1 ");
			SqlUtil.genDelSqlAndParams(taskInfo, whSb, params);
			sql.append(whSb);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			cnt = jdbcTemplate.execute(sql.toString(), params.toArray());
		} catch (Throwable t) {
			throw new SchDaoException(new StringBuilder("del taskInfo error.cause:").append(t.getMessage()).toString(),t);
		}
		return cnt;
	}
	
	@Override
	public PageQuery<Map<String,Object>> query(TaskInfo taskInfo,int pageSize,int curPage) throws SchDaoException {
		StringBuffer sql = new StringBuffer("select * from f4_task_info");
		PageQuery<Map<String,Object>> pq = null;
		try {
			List<Object> params = null;
			// With a null taskInfo the select has no where clause and null is passed as params.
			// Otherwise the filters come from genPQSqlAndParams: substring like for strings, 1/0
			// for booleans, equality for other values.
			if (taskInfo != null) {
				StringBuffer whSb = new StringBuffer(" where 1=1 ");
				params = new LinkedList<>();
				SqlUtil.genPQSqlAndParams(taskInfo, whSb, params);
				sql.append(whSb);
			}
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			SchJdbc schJdbc = new SchJdbc(conn);
			// pageSize and curPage are passed unchanged to SchJdbc, which does the paging.
			pq = schJdbc.query(sql.toString(), params != null ? params.toArray() : null,
							  JdbcTemplate.defRowMapper, pageSize, curPage);
			dbService.endTxn(true);
		} catch (Throwable t) {
			// Logs the failure before attempting the rollback, so the error is recorded even if
			// endTxn(false) throws.
			log.error("page query error,cause:{}",t.getMessage(),t);
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(new StringBuilder("dbService.endTxn(false) error,cause:").append(e.getMessage()).toString(),e);
			}
			throw new SchDaoException(new StringBuilder("page query error,cause:").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
		return pq;
	}
	
	/**
	 * Returns the first matching row as a column-to-value map, or null when the query yields no
	 * rows; it runs in its own transaction like the write methods.
	 */
	public Map<String,Object> selectById(String taskId) throws SchDaoException {
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			List<Map<String,Object>> ret = jdbcTemplate.query("select * from f4_task_info where task_id = ? ", 
													  		  JdbcTemplate.defRowMapper, new Object[] {taskId});
			dbService.endTxn(true);
			// Returning from inside try still runs clean() in finally.
			return ret != null && ret.size() > 0 ? ret.get(0) : null;
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException(new StringBuilder("dbService.endTxn(false) error,cause:").append(e.getMessage()).toString(),e);
			}
			throw new SchDaoException(new StringBuilder("select by id error,").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
	}
	
	@Override
	public int delById(String id) throws SchDaoException {
		// Rejects null and blank ids such as "  " before any transaction is begun.
		if (id == null || id.trim().equals("")) {
			throw new SchDaoException("del taskInfo error,parameter is null.");
		}
		StringBuffer sql = new StringBuffer("delete from f4_task_info where task_id = ?");
		int cnt = 0;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			List<Object> params = new LinkedList<>();
			params.add(id);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			cnt = jdbcTemplate.execute(sql.toString(), params.toArray());
			dbService.endTxn(true);
		} catch (Throwable t) {
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				// A failed rollback is rethrown with only its own message, replacing the original
				// error.
				throw new SchDaoException(e.getMessage(),e);
			}
			log.error("del taskInfo error.cause:{}",t.getMessage(),t);
			throw new SchDaoException(new StringBuilder("del taskInfo error.cause:").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
		return cnt;
	}

	@Override
	public<T> PageQuery<T> query(String sql, Object[] params, JdbcTemplate.RowMapper<T> rowCallback, int pageSize,
			int curPage) throws SchDaoException {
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
				throw new SchDaoException(e.getMessage(),e);
			}
			throw new SchDaoException(new StringBuilder("page query error,cause:").append(t.getMessage()).toString(),t);
		} finally {
			dbService.clean();
		}
		return pq;
	}

}
