/*
 * Persistence contract for trigger records, every method reporting failure as SchDaoException.
 * SchMngServiceImpl uses TriggerInfo in two roles: a value object holding only the fields to
 * write, such as status 0, and a condition object, such as one holding only a tenant id or a node
 * id.
 */
package com.galnovex.f4.schedule.mng;

import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.schedule.db.PageQuery;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public interface ITriggerInfoService {

	public String save(TriggerInfo triggerInfo) throws SchDaoException;
	
	public String save(Connection conn, TriggerInfo triggerInfo) throws SchDaoException;
	
	public List<String> save(List<TriggerInfo> triggerInfos) throws SchDaoException;
	
	public Map<String, Object> selectById(String id) throws SchDaoException;
	
	/**
	 * SchMngServiceImpl treats a returned count of exactly 1 as success for a single pause or
	 * resume.
	 */
	public int update(TriggerInfo valObj, TriggerInfo condObj) throws SchDaoException;
	
	public int del(TriggerInfo triggerInfo) throws SchDaoException;
	
	public int del(Connection conn, TriggerInfo triggerInfo) throws SchDaoException;
	
	public int delById(String id) throws SchDaoException;
	
	public int del(List<TriggerInfo> triggerInfos) throws SchDaoException;
	
	public PageQuery<Map<String, Object>> query(TriggerInfo condObj, int pageSize, int curPage) throws SchDaoException;
	
	public <T> PageQuery<T> query(String sql, Object[] args, JdbcTemplate.RowMapper<T> rowMapper, int pageSize, int curPage) throws SchDaoException;
}
