/*
 * Holds data sources and transaction managers built at run time from two database tables, for
 * names that are not application context beans. In tenant mode init loads them at startup and
 * again every five minutes on a timer thread. Each load reads tenant and data source rows through
 * DBServiceImpl using the default transaction, data source and schema. getTxn and getDs check the
 * context first and then fall back to these maps, which is how DBServiceImpl reaches run-time
 * managers and data sources.
 */
package com.galnovex.f4.common.database.impl;

import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.DataSourceProvider;
import com.galnovex.f4.common.database.DataSourceService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.mchange.v2.c3p0.PooledDataSource;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.transaction.PlatformTransactionManager;

public class DataSourceServiceImpl implements DataSourceService {
	private static final Logger logger = LoggerFactory.getLogger(DataSourceServiceImpl.class);
	/**
	 * Concurrent maps, because the timer thread writes them while other threads read them.
	 */
	private Map<String,Object> dsMap = new ConcurrentHashMap<String,Object>();
	private Map<String,PlatformTransactionManager> txnMap = new ConcurrentHashMap<String,PlatformTransactionManager>();
	private DBServiceImpl dbService;
	private DataSourceProvider dbProvider;
	private Timer timer = null;
    @Value("${f4.multi.tenant}")
    public boolean isTenant = false;
    @Value("${f4.def.txn}")
    public String defTxn;
    @Value("${f4.def.ds}")
    public String defDs;
    @Value("${f4.def.schema}")
    public String defSchema;    
    @Autowired
    ApplicationContext ac;   
	
    @PostConstruct
	public void init() {
        dbService = (DBServiceImpl) ac.getBean(DBService.class);
        dbProvider = ac.getBean(DataSourceProvider.class);
        if(isTenant) {
            // The first load runs synchronously inside init, so tenant data sources exist before
            // the first request; the timer's first run comes five minutes later.
            loadDataSourceInfo();
        	timer = new Timer("DataSourceInfoLoader");
            // reload the data source info every 5 minutes
            timer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					loadDataSourceInfo();
				}
        	}, 1000*60*5, 1000*60*5);
        	logger.info("DataSourceInfoLoader has been scheduled to start!");
        }
	}
    
    @PreDestroy
    public void destory() {
    	// Cancelling stops later loads; a load already running still finishes.
    	if(isTenant && timer != null){
    		timer.cancel();
    		timer = null;
    		logger.info("DataSourceInfoLoader will be stop!");
    	}
    }
	
	
    /**
     * Runs on the calling thread and uses that thread's DBServiceImpl state, which clean in the
     * finally block resets; the 30-second timeout bounds the read transaction.
     */
    private void loadDataSourceInfo() {
    	List<Map<String,String>> tsRet = null;
    	List<Map<String,String>> dsRet = null;
    	try {
    		dbService.beginTxnById(defTxn,30);
    		Connection conn = dbService.openConnById(defDs,defSchema);
            JdbcTemplate tpl = new JdbcTemplate(conn);
            tsRet = tpl.query("select DATASOURCE_NAME, TXN_NAME from f4_tenant_info", new JdbcTemplate.RowMapper<Map<String, String>>() {
                @Override
                public Map<String,String>  mapper(ResultSet rs) throws Exception {
                	Map<String,String> ds = new HashMap<String,String>();
                	ds.put("DATASOURCE_NAME", rs.getString("DATASOURCE_NAME"));
                	ds.put("TXN_NAME", rs.getString("TXN_NAME"));
                	return Collections.synchronizedMap(ds);
                }
            }, new Object[0]);
            dsRet = tpl.query("select * from f4_datasource_info", new JdbcTemplate.RowMapper<Map<String, String>>() {
                @Override
                public Map<String,String>  mapper(ResultSet rs) throws Exception {
                	Map<String,String> ds = new HashMap<String,String>();
                	ds.put("DATASOURCE_ID", rs.getString("DATASOURCE_ID"));
                	ds.put("DRIVER", rs.getString("DRIVER"));
                	ds.put("URL", rs.getString("URL"));
                	ds.put("USR", rs.getString("USR"));
                	ds.put("PWD", rs.getString("PWD"));
                	return Collections.synchronizedMap(ds);
                }
            }, new Object[0]);
            dbService.endTxn(true);
        } catch (Throwable t) {
            logger.error(t.getMessage(),t);
            try {
				dbService.endTxn(false);
			} catch (Exception e) {
				logger.error(e.getMessage(),e);
			}
        }finally {
            dbService.clean();
        }
    	// Maps each data source name to its transaction manager name; when a data source is listed
    	// twice, the last row's manager wins.
    	Map<String,String> tsMps = new HashMap<String,String>();
    	if(tsRet != null) {
			for(Map<String,String> t:tsRet) {
	    		tsMps.put(t.get("DATASOURCE_NAME"), t.get("TXN_NAME"));
	    	}
    	}
		if(dsRet != null) {
	    	for(Map<String,String> t:dsRet) {
	    		String dsId = t.get("DATASOURCE_ID");
	    		// Names already known, as a bean or from an earlier load, are skipped. A reload
	    		// therefore only adds new rows and never replaces an existing data source, even if
	    		// its URL or credentials changed.
	    		if( !ac.containsBean(dsId) && !dsMap.containsKey(dsId) ) {
	        		Object ds = dbProvider.buildDataSource(t.get("URL"), t.get("DRIVER"), t.get("USR"), t.get("PWD"));
	        		if(ds != null) {
		        		dsMap.put(dsId, ds);
		        		String txnId = tsMps.get(dsId);
		        		if( txnId != null ) {
		        			// A manager name that is a context bean is left alone; the data source
		        			// stays in dsMap and getTxn returns the bean.
		        			if( !ac.containsBean(txnId) ) {
		        				PlatformTransactionManager ptm = dbProvider.buildTransactionManager(ds);
		        				txnMap.put(txnId, ptm);
		        			}else {
		        				continue;
		        			}
		        		}else {
		        			// no txn for this data source, so drop it and close the pool built for it
		        			dsMap.remove(dsId);
		        			if (ds instanceof PooledDataSource) {
		        				try {
		        					((PooledDataSource) ds).close();
		        				} catch (SQLException e) {
		        					logger.error(e.getMessage(), e);
		        				}
		        			}
		        		}
	        		}
	    		}
	    	}
		}
    }

    @Override
    public PlatformTransactionManager getTxn(String txnId) {
    	if( ac.containsBean(txnId) ) {
	    	return (PlatformTransactionManager) ac.getBean(txnId);
    	}else {
    		return txnMap.get(txnId);
    	}
    }

    @Override
    public Object getDs(String dsId) {
    	if( ac.containsBean(dsId) ) {
    		return ac.getBean(dsId);
    	}else {
    		return dsMap.get(dsId);
    	}
    }

    @Override
	public String toString() {
    	StringBuffer sb = new StringBuffer();
    	for(Iterator<Map.Entry<String,Object>> itr = dsMap.entrySet().iterator();itr.hasNext();) {
    		Map.Entry<String,Object> entry = itr.next();
    		sb.append(entry.getKey()).append(" : ").append(entry.getValue()).append("\r\n");
    	}
		return sb.toString();
	}
	
    /**
     * Returns the live map itself, so changes made through it affect later getDs lookups.
     */
    public Map<String,Object> getAllDs(){
    	return dsMap;
    }

    public Map<String,PlatformTransactionManager> getAllTxn(){
    	return txnMap;
    }
}
