/*
 * Streams the rows of one SQL query run against a single tenant's database, as maps tagged with
 * the tenant id. open begins a transaction, opens the tenant connection, optionally rewrites the
 * SQL into a paged query, binds the parameters and executes it. hasNext and next then walk the
 * shared ResultSet cursor, so hasNext must come before each next. close releases the result set
 * and statement, ends the transaction and cleans up the service.
 */
package com.galnovex.f4.common.mapreduce.datainput;

import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.DBUtil;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.mapreduce.DataInput;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class TenantDataInput extends DataInput<Map<String,Object>>{
	
	private static Logger log = LoggerFactory.getLogger(TenantDataInput.class.getName());
	
	private TenantService tenantService;
	
	private DBService dbService;
	
	private String tenantId;
	
	private String sql;
	
	/**
	 * -1 means no paging; open pages only when both offset and limit are zero or more.
	 */
	private int offset = -1;
	
	private int limit = -1;
	
	private List params;
	
	private Connection conn;
	
	private PreparedStatement ps;
	
	private ResultSet rs;
	
	private JdbcTemplate.RowMapper<Map<String,Object>> rm;
	
	public TenantDataInput(TenantService tenantService, DBService dbService, String tenantId, String sql, List params){
		this.tenantService = tenantService;
		this.dbService = dbService;
		this.sql = sql;
		if(params!=null){
			// The copy is what open binds and passes to genPageQuery; a null list stays null and
			// nothing is bound.
			this.params = new ArrayList(params);
		}
		this.tenantId = tenantId;
	}
	
	public TenantDataInput(TenantService tenantService, DBService dbService, String tenantId, String sql, JdbcTemplate.RowMapper<Map<String,Object>> rm, int offset, int limit, List params){
		this(tenantService, dbService, tenantId, sql, params);
		this.rm = rm;
		this.offset = offset;
		this.limit = limit;
	}
	
	public TenantDataInput(TenantService tenantService, DBService dbService, String tenantId, String sql, int offset, int limit, List params){
		this(tenantService, dbService, tenantId, sql, params);
		this.offset = offset;
		this.limit = limit;
	}
	
	@Override
	public void open() throws Exception {
		
		// The transaction begun here is ended in close, after the result set and statement are
		// closed.
		dbService.beginTxn(tenantId, 90);
		
		conn = dbService.openConn(tenantId);
		
		if(offset>-1&&limit>-1){
			StringBuilder pagedSql = new StringBuilder(this.sql);
			DBUtil.genPageQuery(conn, pagedSql, offset, limit, params);
			// The paged text replaces sql, so toString reports the query as it was actually run.
			sql = pagedSql.toString();
		}
		
		ps = conn.prepareStatement(sql);
		
		if(params!=null&&params.size()>0){
			for(int i=0; i<params.size(); i++){
				// Date values are bound as Timestamp so the time of day is kept; JDBC parameter
				// indices start at 1, hence i+1.
				if(params.get(i) instanceof Date){
					ps.setObject(i+1, new Timestamp(((Date)params.get(i)).getTime()));
				} else {
					ps.setObject(i+1, params.get(i));
				}
			}
		}
		
		rs = ps.executeQuery();
	}

	@Override
	public void close() throws Exception {
		try{
			if(rs!=null){
				rs.close();
			}
			
			if(ps!=null){
				ps.close();
			}
			
			// endTxn(true) is reached only if closing rs and ps succeeded; any failure is wrapped
			// in an Exception, and clean runs in every case.
			dbService.endTxn(true);
		} catch(Throwable t){
			throw new Exception(t.getMessage(), t);
		} finally{
			dbService.clean();
		}
	}

	@Override
	public boolean hasNext() {
		try {
			// A SQL error is logged and thrown, so a failed read fails the run and does not look
			// like the end of the data.
			return rs.next();
		} catch (Throwable e) {
			log.error(e.getMessage(), e);
			throw new RuntimeException(e.getMessage(), e);
		}
	}

	@Override
	public Map<String, Object> next() {
		try {
			Map<String, Object> ret = null;
			
			if(rm!=null){
				// A row mapper given to the constructor wins; otherwise the default mapper from
				// JdbcTemplate is used.
				ret = rm.mapper(rs);
			} else {
				ret = JdbcTemplate.defRowMapper.mapper(rs);
			}
			
			if(ret!=null){
				/*
				 * Add tenant id field to each record
				 */
				if(ret.containsKey("TENANT_ID")){
					ret.put("_TENANT_ID", this.tenantId);
				} else {
					ret.put("TENANT_ID", this.tenantId);
				}
			}
			
			return ret;
		} catch (Exception e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sbd = new StringBuilder();
		sbd.append("{");
		
		// The data source and schema names are looked up through tenantService each time this
		// string is built.
		sbd.append(MessageFormatter.format("obj:{}@{}, ", getClass().getSimpleName(), Integer.toHexString(hashCode())).getMessage());
		/*
		 * tenant id
		 */
		sbd.append(MessageFormatter.format("tenantId:{}, ", tenantId).getMessage());
		/*
		 * data source id
		 */
		sbd.append(MessageFormatter.format("dsId:{}, ", tenantService.getDataSourceName(tenantId)).getMessage());
		/*
		 * schema name
		 */
		sbd.append(MessageFormatter.format("schema:{} ,", tenantService.getSchemaName(tenantId)).getMessage());
		/*
		 * sql
		 */
		sbd.append(MessageFormatter.format("sql:\"{}\", ", sql).getMessage());
		/*
		 * Params
		 */
		sbd.append(MessageFormatter.format("params:{}", params).getMessage());
		
		sbd.append("}");
		return sbd.toString();
	}

}
