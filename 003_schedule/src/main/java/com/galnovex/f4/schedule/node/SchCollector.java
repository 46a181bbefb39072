/*
 * Supplies the balancer with the set of active plan ids by querying the plan table directly,
 * dropping duplicates through HashMap keys. Unlike NodeService.loadAllTriggers it never throws: a
 * failure is logged, the transaction rolled back, and null returned, the same value given when no
 * rows match.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.common.balancer.impl.AbstractCollector;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class SchCollector extends AbstractCollector {

	private final static Logger logger = LoggerFactory.getLogger(SchCollector.class);

	@Autowired
	private ApplicationContext appCtx;

	private DBServiceImpl dbService;
	
	public Set<String> getData() {
		// The DB service is looked up lazily because appCtx is injected only after construction.
		if(dbService == null)
			dbService = appCtx.getBean(DBServiceImpl.class);
		try {
			// A timeout of -1 is passed here instead of the configured transaction timeout that
			// NodeService uses.
			dbService.beginTxnById(dbService.defTxn, -1);
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
			
			List<String> ret = jdbcTemplate.query(
					"select TASK_PLAN_ID from F4_TRIGGER_TASK fti where fti.status = ? ", 
					new JdbcTemplate.RowMapper<String>() {
						public String mapper(ResultSet rs) throws Exception {
							return rs.getString("TASK_PLAN_ID");
						}
					}, 
					new Object[]{1});
			dbService.endTxn(true);
			if (ret == null || ret.isEmpty())
				return null;
			Map<String, String> map = new HashMap<>();
			for(String str : ret)
				map.put(str, null);
			return map.keySet();
		} catch (Throwable t) { 
			logger.error("Get balance collector data failed! Caused by {}",t.getMessage(), t);
			try {
				dbService.endTxn(false);
			} catch (Exception e1) {
				logger.warn("Rollback txn failed! Caused by {}",e1.getMessage());
			}
			return null;
		} finally {
			dbService.clean();
		}
	}
}
