/*
 * Builds one TenantDataInput per tenant, so the same query can be run against many tenants as
 * separate inputs. Tenants come either from everything TenantService.getAll returns, kept when the
 * Filter accepts their properties, or from an explicit id list. Each overload hands the same SQL,
 * parameters and any paging or row mapper to every input. The inputs are only constructed here;
 * none is opened.
 */
package com.galnovex.f4.common.mapreduce.utils;

import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.TenantService;
import com.galnovex.f4.common.mapreduce.DataInput;
import com.galnovex.f4.common.mapreduce.datainput.TenantDataInput;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class TenantUtils {
	
	public static DataInput[] getTenantDataInputs(DBService ds, TenantService ts, Filter fi, String sql, List params) throws Exception{
		LinkedList<DataInput> ret = new LinkedList<DataInput>();
		
		// The array follows the key order of this map, and the Filter sees each tenant's property
		// map.
		Map<String, Map<String, String>> m = ts.getAll();
		
		for (String tid : m.keySet()) {
			if(fi.accept(m.get(tid))){
				ret.addLast(new TenantDataInput(ts, ds, tid, sql, params));
			}
		}
		
		return ret.toArray(new DataInput[]{});
	}
	
	public static DataInput[] getTenantDataInputs(DBService ds, TenantService ts, Filter fi, String sql, int offset, int limit, List params) throws Exception{
		LinkedList<DataInput> ret = new LinkedList<DataInput>();
		
		Map<String, Map<String, String>> m = ts.getAll();
		
		for (String tid : m.keySet()) {
			if(fi.accept(m.get(tid))){
				ret.addLast(new TenantDataInput(ts, ds, tid, sql, offset, limit, params));
			}
		}
		
		return ret.toArray(new DataInput[]{});
	}
	
	public static DataInput[] getTenantDataInputs(DBService ds, TenantService ts, List<String> tenantIds, String sql, List params) throws Exception{
		LinkedList<DataInput> ret = new LinkedList<DataInput>();
		
		// Ids are used as given: a duplicate id yields a duplicate input, and ids are not checked
		// against TenantService.
		for(String tid:tenantIds){
			ret.addLast(new TenantDataInput(ts, ds, tid, sql, params));
		}
		
		return ret.toArray(new DataInput[]{});
	}
	
	public static DataInput[] getTenantDataInputs(DBService ds, TenantService ts, List<String> tenantIds, String sql, int offset, int limit, List params) throws Exception{
		LinkedList<DataInput> ret = new LinkedList<DataInput>();
		
		for(String tid:tenantIds){
			ret.addLast(new TenantDataInput(ts, ds, tid, sql, offset, limit, params));
		}
		
		return ret.toArray(new DataInput[]{});
	}
	
	public static DataInput[] getTenantDataInputs(DBService ds, TenantService ts, List<String> tenantIds, String sql, JdbcTemplate.RowMapper<Map<String, Object>> rm, int offset, int limit, List params) throws Exception{
		LinkedList<DataInput> ret = new LinkedList<DataInput>();
		
		for(String tid:tenantIds){
			ret.addLast(new TenantDataInput(ts, ds, tid, sql, rm, offset, limit, params));
		}
		
		return ret.toArray(new DataInput[]{});
	}
	
	/**
	 * Decides from a tenant's property map whether that tenant gets an input.
	 */
	public static interface Filter {
		boolean accept(Map<String, String> props);
	}
}
