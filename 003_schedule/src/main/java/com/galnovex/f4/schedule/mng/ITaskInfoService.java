/*
 * Persistence contract for task records; every method reports failure as SchDaoException. update
 * takes separate value and condition objects, and both query forms return one page chosen by
 * pageSize and curPage, either as column maps or through a caller-supplied row mapper.
 */
package com.galnovex.f4.schedule.mng;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.schedule.db.PageQuery;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.task.vos.TaskInfo;

import java.util.Map;

public interface ITaskInfoService {

	public String save(TaskInfo taskInfo) throws SchDaoException;
	
	public int update(TaskInfo valObj, TaskInfo condObj) throws SchDaoException;
	
	public int del(TaskInfo taskInfo) throws SchDaoException;
	public int delById(String id) throws SchDaoException;
	
	public PageQuery<Map<String, Object>> query(TaskInfo condObj, int pageSize, int curPage) throws SchDaoException;
	
	public <T> PageQuery<T> query(String sql, Object[] args, JdbcTemplate.RowMapper<T> rowMapper, int pageSize, int curPage) throws SchDaoException;

	public Map<String, Object> selectById(String id) throws SchDaoException;
	
}
