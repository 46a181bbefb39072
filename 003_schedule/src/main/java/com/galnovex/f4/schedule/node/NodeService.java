/*
 * Loads this node's share of scheduling plans from the database. SchBalancerCollector calls
 * loadAllTriggers to gather every active plan id for the balancer, and loadAllTriggerInfos asks
 * the balancer for the keys assigned to this node and reads the matching plan and task rows as
 * TriggerInfo objects, in batches that keep each IN list bounded. Each database method begins a
 * transaction on the shared DBServiceImpl, commits or rolls it back, and calls clean in finally.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.exception.SchDaoException;
import com.galnovex.f4.schedule.exception.ScheduleException;
import com.galnovex.f4.schedule.task.vos.TaskInfo;
import com.galnovex.f4.schedule.task.vos.TriggerInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;

public class NodeService {

	private static final Logger log = LoggerFactory.getLogger("NodeService");
	private Balancer balancer;
	private SchConstant schConstant;
	private DBServiceImpl dbService;

	/**
	 * Cached node identifier; it stays null until getNodeId first succeeds, so a failed lookup is
	 * retried on the next call.
	 */
	private String nodeId = null;

	public NodeService(ApplicationContext appCtx) {
		schConstant = appCtx.getBean(SchConstant.class);
		dbService = appCtx.getBean(DBServiceImpl.class);
		balancer = appCtx.getBean(Balancer.class);
	}

	public String getNodeId() {
		if (nodeId == null) {
			try {
				this.nodeId = NodeUtil.getNodeId();
			} catch (Exception e) {
				throw new ScheduleException("getNodeId error,cause:" + e.getMessage(), e);
			}
		}

		return nodeId;
	}

	/**
	 * 获取所有有效任务计划的唯一标识符,taskPlanId
	 */
	public Set<String> loadAllTriggers() {
		try {
			// The transaction is begun before openConnById, and the commit below plus clean in
			// finally close out this pair on every path.
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());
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

			// No active plans yields null rather than an empty set, so callers must check for
			// null.
			if (ret == null || ret.isEmpty())
				return null;

			// HashMap keys drop duplicate ids; e.g. rows [a, b, a] give the set {a, b} in no fixed
			// order.
			Map<String, String> map = new HashMap<>();
			for (String str : ret)
				map.put(str, null);
			return map.keySet();
		} catch (Throwable t) {
			// Rollback is attempted first; if it also fails, its exception is thrown in place of
			// the original cause.
			try {
				dbService.endTxn(false);
			} catch (Exception e) {
				throw new SchDaoException("loadAllTriggers error,cause:" + e.getMessage(), e);
			}
			throw new SchDaoException("loadAllTriggers error,cause:" + t.getMessage(), t);
		} finally {
			dbService.clean();
		}
	}


	/**
	 * 加载本节点负载均衡分配到的任务计划信息
	 * @param isMultiTenant
	 */
	public List<TriggerInfo> loadAllTriggerInfos(boolean isMultiTenant) {
		Set<String> myTenantSet = null;
		try {
			myTenantSet = balancer.getResult(schConstant.getSchBalancerCollectorId());
		} catch (Throwable t) {
			throw new ScheduleException("balancer.getResult() error,cause:" + t.getMessage(), t);
		}

		// Returning null here skips the database entirely; the batch loader assumes a non-empty
		// set and would fail on an empty IN list.
		if (myTenantSet == null || myTenantSet.isEmpty()) {
			log.warn("Node {} is balance task is 0 .", getNodeId());
			return null;
		}

		List<TriggerInfo> retList = null;
		try {
			dbService.beginTxnById(dbService.defTxn, schConstant.getTxnTimeout());

			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);

			// All batches share this one connection and transaction, so a failure in any batch
			// fails the whole load with no partial result.
			retList = loadTriggerInfos(isMultiTenant, myTenantSet, SchConstant.MAX_EXP_NUM_SQLIN, conn);

			dbService.endTxn(true);
		} catch (Throwable e) {
			try {
				dbService.endTxn(false);
			} catch (Exception e1) {
				throw new ScheduleException("loadAllTriggerInfos rollback error,cause:" + e1.getMessage(), e1);
			}
			throw new ScheduleException("load All TriggerInfos error.cause:" + e.getMessage(), e);
		} finally {
			dbService.clean();
		}
		return retList;
	}

	/**
	 * 分批处理
	 * @param isMultiTenant
	 * @param myTriggerInfos
	 * @param batchSize
	 * @throws Exception 
	 */
	private List<TriggerInfo> loadTriggerInfos(boolean isMultiTenant,Set<String> myTriggerInfos, int batchSize, Connection conn) throws Exception{
		int ts;
		try {
			ts = myTriggerInfos.size();
			List<String> mtis = new LinkedList<>(myTriggerInfos);
			log.info("Node {} is assigned the task of {}." , getNodeId(), ts);

			// Ceiling division: e.g. 250 ids with a batch size of 100 give two full batches plus a
			// remainder, so loopCnt is 3.
			int loopCnt = ts % batchSize > 0 ? ts/batchSize+1 : ts/batchSize;
			log.info("loopCnt==>>{}",loopCnt);

			String incond = null;
			List<TriggerInfo> retList = new LinkedList<>();
			StringBuffer sb = new StringBuffer();
			sb.append("select FTI.*,FTK.TASK_CLASS,FTK.TASK_NAME from F4_TRIGGER_TASK fti ,f4_task_info ftk");
			sb.append(" where FTI.STATUS = ?");
			sb.append(" and FTI.TASK_ID = FTK.TASK_ID and FTK.STATUS= ?");
			sb.append(" and (FTI.TASK_TYPE = ? or (fti.task_type = ? and fti.is_run = ?))");

			String sql = sb.toString();
			List<Object> params = new LinkedList<>();
			// These five values bind, in order, the five placeholders of the fixed WHERE clause;
			// each batch's IN values follow them.
			params.add(1);
			params.add(1);
			params.add(1);
			params.add(0);
			params.add(0);
			List<String> tempList = null;
			// temp counts the ids not yet taken. With 250 ids and batch size 100: i=0 takes 0..100
			// leaving 150, i=1 takes 100..200 leaving 50, and i=2 sees batchSize >= 50 and takes
			// 200..250 as the final short batch.
			int temp = ts;
			int i = 0;
			do{
				if(batchSize>=temp) {
					tempList = mtis.subList(i*batchSize, ts);
				} else {
					tempList = mtis.subList(i*batchSize, i*batchSize+batchSize);
					temp = ts -(i*batchSize+batchSize);  
				}
				StringBuffer tpStr = new StringBuffer();
				StringBuffer sqlsb = new StringBuffer();
				sqlsb.append(sql);
				// in条件的值以绑定参数方式传入
				List<Object> batchParams = new LinkedList<>(params);
				// Only the first batch, and only in multi-tenant mode on the balancer master, gets
				// one extra IN value, the schema-name constant, so that batch can hold batchSize +
				// 1 values; the balancer must be a BalancerImpl for this cast.
				if(i==0 && schConstant.isMultiTenant() && ((BalancerImpl)balancer).isMaster()){
					tpStr.append("?,");
					batchParams.add(SchConstant.SCH_GS_TASK_SCHEMA_NAME);
				}
				for(String str : tempList){
					tpStr.append("?,");
					batchParams.add(str);
				}
				// Strips the trailing comma; e.g. three values build "?,?,?," which becomes
				// "?,?,?".
				incond = tpStr.toString().substring(0,tpStr.length()-1);
				log.debug("incond==>>{}",incond);
				// The balancer's keys are matched against TENANTS in multi-tenant mode and against
				// TASK_PLAN_ID otherwise.
				if (isMultiTenant) {
					sqlsb.append(" and FTI.TENANTS in ("+incond+")");
				} else {
					sqlsb.append(" and FTI.TASK_PLAN_ID in ("+incond+")");
				}
				sqlsb.append("  order by FTI.CREATE_DATE");
				//多次进行查询。
				retList.addAll(loadTriggerInfos(isMultiTenant, sqlsb.toString(), conn, batchParams));
			}while(++i < loopCnt);

			return retList;
		} catch(Throwable t){
			throw new Exception(t.getMessage(),t);
		}
	}

	/**
	 * 批量加载调度任务信息
	 * @param isMultiTenant
	 * @param sql
	 * @param conn
	 */
	private List<TriggerInfo> loadTriggerInfos(boolean isMultiTenant, String sql, Connection conn, List<Object> params) {

		List<TriggerInfo> retList = null;
		try {
			JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);

			retList = jdbcTemplate.query(sql,
					new JdbcTemplate.RowMapper<TriggerInfo>() {
						// Each row joins a plan with its task; the node id is stamped from this
						// service rather than read from the row.
						public TriggerInfo mapper(ResultSet rs) throws Exception {
							try {
								TriggerInfo trigger = new TriggerInfo();
								trigger.setCreateDate(rs.getTimestamp("CREATE_DATE"));
								trigger.setTaskPlanId(rs.getString("TASK_PLAN_ID"));
								trigger.setNodeId(NodeService.this.getNodeId());
								trigger.setCronExpression(rs.getString("CRON_EXPRESSION"));
								trigger.setDuration(rs.getLong("DURATION"));
								trigger.setIsParallel(rs.getInt("IS_PARALLEL"));
								trigger.setStatus(rs.getInt("STATUS"));
								trigger.setTaskPlanDesc(rs.getString("TASK_PLAN_DESC"));
								trigger.setTaskPlanName(rs.getString("TASK_PLAN_NAME"));
								trigger.setTaskType(rs.getInt("TASK_TYPE"));
								trigger.setUpdateDate(rs.getTimestamp("UPDATE_DATE"));
								trigger.setTenants(rs.getString("TENANTS"));
								trigger.setIsRun(rs.getInt("IS_RUN"));
								trigger.setStartDate(rs.getTimestamp("START_DATE"));

								TaskInfo task = new TaskInfo();
								task.setTaskId(rs.getString("TASK_ID"));
								// The select list takes only TASK_CLASS and TASK_NAME from the
								// task table, so STATUS and UPDATE_DATE here are the plan row's
								// values.
								task.setStatus(rs.getInt("STATUS"));
								task.setTaskName(rs.getString("TASK_NAME"));
								task.setTaskClass(rs.getString("TASK_CLASS"));
								task.setUpdateDate(rs.getTimestamp("UPDATE_DATE"));
								trigger.setTaskInfo(task);
								return trigger;
							} catch(Throwable t){
								throw new ScheduleException("wrap TriggerInfo error,cause:" + t.getMessage(), t);
							}
						}
					},
					params.toArray()
					);
			return retList;
		} catch (Throwable e) {
			throw new ScheduleException("load All TriggerInfos error.cause:"+ e.getMessage(), e); 
		}
	}
}
