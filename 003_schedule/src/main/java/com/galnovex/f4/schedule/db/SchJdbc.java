/*
 * Runs scheduler SQL over the one Connection given to the constructor. batchUpdate binds each list
 * item through a ParameterPreparedStatementSetter and sends the rows either in batches or one by
 * one. query builds a PageQuery by first counting rows with a database-specific wrapper around the
 * SQL, then fetching a single page through the inherited pageQuery.
 */
package com.galnovex.f4.schedule.db;

import com.galnovex.f4.common.database.DBUtil;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.JdbcUtils;

public class SchJdbc extends JdbcTemplate {
	
	private static final Logger log = LoggerFactory.getLogger("SchJdbc");

	/**
	 * The same connection passed to the superclass; batchUpdate and count use it to prepare
	 * statements and detect the database type.
	 */
	private Connection conn;

	public SchJdbc(Connection conn) {
		super(conn);
		this.conn = conn;
	}
	
	/**
	 * Closes the statement before the result set, and wraps any SQLException in a
	 * ScheduleException.
	 */
	protected void clean(Statement st, ResultSet rs) throws SchDaoException {
		try {
			if (st != null) {
				st.close();
			}
			if (rs != null) {
				rs.close();
			}
			log.info("clean statement or resultset success.");
		} catch (SQLException e) {
			throw new ScheduleException("clean statement or resultset error.", e);
		}
	}
	
	/**
	 * Returns one int array per executeBatch call, or one single-count array per row when batching
	 * is unsupported. For example, 1200 items with batchSize 500 flush at 500, 1000 and 1200,
	 * giving three arrays.
	 */
	public <T> int[][] batchUpdate(String sql, int batchSize, List<T> objList,
			ParameterPreparedStatementSetter<T> ppss) throws SchDaoException {
		log.info("sql: {},batchSize: {}, list<T> size: {}", sql, batchSize, (objList == null || objList.isEmpty()) ? 0
				: objList.size());

		PreparedStatement ps = null;
		List<int[]> rowsAffected = new ArrayList<int[]>();
		try {
			ps = conn.prepareStatement(sql);
			boolean batchSupported = JdbcUtils.supportsBatchUpdates(conn);
			int n = 0;
			for (T obj : objList) {
				ppss.setParam(ps, obj);
				n++;
				if (batchSupported) {
					ps.addBatch();
					// The second test flushes the final partial batch so the rows after the last
					// full multiple are not left unsent.
					if (n % batchSize == 0 || n == objList.size()) {
						rowsAffected.add(ps.executeBatch());
					}
				} else {
					int i = ps.executeUpdate();
					rowsAffected.add(new int[] { i });
				}
			}

			int[][] result = new int[rowsAffected.size()][];
			for (int i = 0; i < result.length; i++) {
				result[i] = rowsAffected.get(i);
			}
			return result;
		} catch (SQLException e) {
			throw new SchDaoException("batch update error.", e);
		} finally {
			// Closes the prepared statement whether the loop finished or threw.
			clean(ps, null);
		}
	}
	

	
	/**
	 * A pageSize or curPage below 1 is raised to 1 before counting.
	 */
	public <T> PageQuery<T> query(String sql, final Object[] args, final RowMapper<T> mapper, int pageSize, int curPage) throws SchDaoException {
		pageSize = pageSize < 1 ? 1 : pageSize;
		curPage = curPage  < 1 ? 1 : curPage;
		log.info("Sql:{},params:{}, pageSize:{}, curPage:{}.", sql, args, pageSize, curPage);
		try {
			PageQuery<T> pg = new PageQuery<T>();
			pg.setPageSize(pageSize);
			pg.setTotalRecords(count(conn, sql, args));
			if (pg.getTotalRecords() > 0) {
				// Rounds up: 25 records at pageSize 10 gives 2 + 1 = 3 pages.
				int totalPages = pg.getTotalRecords() / pageSize + ((pg.getTotalRecords() % pageSize) > 0 ? 1 : 0);
				pg.setTotalPages(totalPages);
				// handle current page
				if (curPage > pg.getTotalPages()) {
					pg.setCurPage(1);
				} else {
					pg.setCurPage(curPage);
				}
				// The row offset is (curPage - 1) * pageSize; for example, page 3 of size 10
				// starts at row 20.
				List<T> list = pageQuery(sql, ((pg.getCurPage() - 1) * pageSize), pageSize, mapper, args);
				pg.setRecords(list);
			} else {
				// With no matching rows, both the current page and the total pages are 0, and
				// records are never set.
				pg.setCurPage(0);
				pg.setTotalPages(0);
			}
			return pg;
		} catch (SchDaoException e) {
			// Rethrown as is so the wrapping below does not nest an existing SchDaoException.
			throw e;
		} catch (Throwable e) {
			throw new SchDaoException("page query error", e);
		}
	}

	/**
	 * Counts rows by wrapping the query as a subquery and reads the first column of the first row,
	 * returning 0 when there is no row. The catch below wraps every failure, including the
	 * unsupported-type exception thrown here.
	 */
	private int count(Connection conn, String sql, Object[] params) throws SchDaoException {
		try {
			String countSql = null;
			if (DBUtil.isOracle(conn) || DBUtil.isDB2(conn)) {
				countSql = new StringBuilder("Select COUNT(*) FROM (").append(sql).append(")").toString();
			} else if (DBUtil.isMySql(conn)) {
				countSql = new StringBuilder("Select COUNT(*) FROM (").append(sql).append(") AS T").toString();
			} else if (DBUtil.isMsSql(conn)) {
				// For SQL Server, the text from the last ORDER BY (matched case-insensitively) is
				// cut off, so the subquery carries no ORDER BY clause.
				if (sql.toUpperCase().indexOf("ORDER BY") != -1) {
					countSql = new StringBuilder("Select COUNT(*) FROM (").append(sql.substring(0, sql.toUpperCase().lastIndexOf("ORDER BY"))).append(") AS T").toString();
				} else {
					countSql = new StringBuilder("Select COUNT(*) FROM (").append(sql).append(") AS T").toString();
				}
			} else {
				throw new SchDaoException(new StringBuilder("NOT SUPPORT DBTYPE :").append(
						conn.getMetaData().getDatabaseProductName().toLowerCase()).toString());
			}
			log.info("SQL:{}, params:{}.", countSql, params);

			List<Integer> ret = this.query(countSql, new RowMapper<Integer>() {

				@Override
				public Integer mapper(ResultSet rs) throws Exception {
					return rs.getInt(1);
				}

			}, params);
			return ret == null || ret.isEmpty() ? 0 : ret.get(0);
		} catch (Throwable t) {
			throw new SchDaoException(new StringBuilder("count execute error,cause: ").append(t.getMessage()).toString(), t);
		}

	}

}
