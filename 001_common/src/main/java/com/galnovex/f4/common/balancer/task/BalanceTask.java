/*
 * Runs one balancing round. On the master node it gathers resource ids from each collector and
 * spreads them evenly across the nodes whose heartbeat is recent, rewriting rows of
 * f4_node_balance in a single transaction. Every node, master or not, then reads in a second
 * transaction the ids assigned to itself for each collector. It publishes them through
 * balancer.setResult as an unmodifiable map. Each phase opens its own transaction and connection
 * through dbService and releases them with endTxn and clean in finally before the next phase
 * starts.
 */
package com.galnovex.f4.common.balancer.task;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.Collector;
import com.galnovex.f4.common.balancer.impl.BalanceDAO;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.JdbcTemplate;
import com.galnovex.f4.common.database.impl.DBServiceImpl;

import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BalanceTask extends BaseTask
{
	private BalancerImpl balancer;
	private DBServiceImpl dbService;
	
	public BalanceTask(Balancer balancer,DBService dbService)
	{
		this.balancer = (BalancerImpl)balancer;
		this.dbService = (DBServiceImpl)dbService;
	}
	
	@Override
	public void execute() 
	{
		try
		{
			Set<Collector> cols = balancer.getCollectors();
			// With no collectors the method returns before setResult, so the balancer keeps
			// whatever result it already had.
			if(cols == null || cols.size() == 0)
			{
				log.debug("collector set is null or size is 0, quit balance process!");
				return ;
			}
			
			// The master flag is written by HeartBeatTask, so only the elected node rewrites
			// assignments; every node still loads its own share below.
			if(balancer.isMaster())
			{
				log.debug("current node '{}' is master node, begin load balance... ",NodeUtil.getNodeId() );
				Map<String,Set<String>> ids = fetchIds(balancer.getCollectors());
				if(ids == null || ids.size() == 0)
				{
					log.debug("balance data is null or size==0, quit balance process!");
					return ;
				}
				
				log.debug("data for balance : {}",ids);
				try
				{
					// All collectors are balanced in one transaction, so a failure in any
					// doBalance call rolls back the whole round.
					dbService.beginTxnById(dbService.defTxn, -1);
					Connection conn = dbService.openConnById(dbService.defDs,dbService.defSchema);
					
					//获取，当前检测周期内，所有处于存活状态节点
					Set<String> nodeIds = BalanceDAO.getAliveNodeIds(conn,balancer.getHeartbeat()*balancer.getMaxInterval()); 
					log.debug("server node ids: {}",nodeIds);
					// ids.get returns null for a collector whose data was empty or failed in
					// fetchIds; doBalance then returns without touching that collector's rows.
					for(Collector col : cols)
						doBalance(conn,col.getId(),ids.get(col.getId()),nodeIds);
					
					dbService.endTxn(true);
				}
				catch(Throwable t)
				{
					log.error(t.getMessage(),t);
					try
					{
						dbService.endTxn(false);
					}
					catch(Throwable er)
					{
					
					}
				}
				finally
				{
					dbService.clean();
				}
			}
			else
				log.debug("current node {} NOT master.",NodeUtil.getNodeId());
			// This phase runs on every node, even after the master phase failed, and reads
			// whatever assignments are committed.
			try
			{
				dbService.beginTxnById(dbService.defTxn,-1);
				Connection conn = dbService.openConnById(dbService.defDs,dbService.defSchema);
				Map<String,Set<String>> result = new HashMap<String,Set<String>>();
				for(Collector col : cols)
				{
					Set<String> ids = BalanceDAO.loadBalanceData(conn,NodeUtil.getNodeId(),col.getId());
					result.put(col.getId(), Collections.unmodifiableSet(ids));
				}
				
				dbService.endTxn(true);
				balancer.setResult(Collections.unmodifiableMap(result));
			}
			catch(Throwable t)
			{
				// On failure the result becomes an empty map instead of stale ids, so consumers
				// see no assigned resources until a later round succeeds.
				balancer.setResult(Collections.unmodifiableMap(new HashMap<String,Set<String>>()));
				log.error(t.getMessage(),t);
				try
				{
					dbService.endTxn(false);
				}
				catch(Throwable er)
				{
					
				}
			}
			finally
			{
				dbService.clean();
			}
		}
		catch(Throwable t)
		{
			log.error(t.getMessage(),t);
		}
	}
	
	/**
	 * Keys each collector's ids by collector id; a collector returning null, returning an empty
	 * set or throwing is left out, so one failing collector does not stop the others.
	 */
	private Map<String,Set<String>> fetchIds(Set<Collector> cols)
	{
		Map<String,Set<String>> ret = new HashMap<String,Set<String>>();
		Set<String> tmp = null;
		if(cols != null && cols.size() > 0)
		{
			for(Collector item : cols)
			{
				try
				{
					tmp = item.getData();
					if(tmp != null && tmp.size()>0)
						ret.put(item.getId(), tmp);
				}
				catch(Throwable t)
				{
					log.error("get balance data #{} error : {}",item.getId(),t.getMessage());
					log.error(t.getMessage(),t);
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * First drops rows of nodes outside the alive set and ids no longer reported, then trims nodes
	 * above the target avg and hands that surplus, plus new ids, to nodes below it.
	 */
	private void doBalance(Connection conn,String collectorId,Set<String> res,Set<String> nodes)
	throws Exception
	{
		if(res == null || res.size() == 0)
			return ;
		
		JdbcTemplate tpl = new JdbcTemplate(conn);
		// Not filtered by collector_id, so rows of dead nodes go for every collector at once.
		StringBuilder sbd = new StringBuilder("delete from f4_node_balance where node_id not in (");
		List<String> params = new LinkedList<String>();
		for(String nid : nodes) {
			sbd.append(" ?,");
			params.add(nid);
		}
		// Strips the trailing comma after the last placeholder, so " ?, ?," becomes " ?, ?".
		sbd.setLength(sbd.length()-1);
		sbd.append(")");
		
		int ret = tpl.execute(sbd.toString(),params.toArray());
		log.debug("delete dead node balance records : {} ",ret);
		
		Set<String> oldIds = BalanceDAO.loadBalanceData(conn,collectorId);
		// avg is the ceiling of ids per node: 10 ids over 3 nodes gives 10%3=1>0, so 10/3+1=4; 9
		// ids over 3 nodes gives exactly 3.
		int avg = res.size()%nodes.size() > 0 ? res.size()/nodes.size() + 1 : res.size()/nodes.size();
		log.debug("collectorId:{}, node:{}, oldIds:{}, newIds:{}",new Object[]{collectorId,nodes.size(),oldIds.size(),res.size()});
		
			for(String id : oldIds)
			{
				if(!res.contains(id))
				{
					log.debug("remove unwanted res id : {}#{}",collectorId,id);
					tpl.execute("delete from f4_node_balance where collector_id=? and res_id=?",collectorId,id);
				}
			}
			
			Set<String> store = new HashSet<String>();
			for(String id : res)
			{
				if(!oldIds.contains(id)) //新增数据
					store.add(id);
			}
			
			log.debug("new res id : {}",store);
			
			String[] nodeRes = null;
			for(String nodeId : nodes)
			{
				nodeRes = BalanceDAO.loadBalanceData(conn,nodeId,collectorId).toArray(new String[0]);
				
				if(nodeRes.length <= avg)
					continue ;
				
				//存入本次待挂载列
				for(int i=0;i<nodeRes.length-avg;i++)
				{
					// Takes nodeRes.length-avg ids from the end of the array: a node holding 6
					// with avg 4 gives up the ids at indexes 5 and 4.
					log.debug("remove {}#{} from {}",new Object[]{collectorId,nodeRes[nodeRes.length-1-i],nodeId});
					store.add(nodeRes[nodeRes.length-1-i]);
					tpl.execute("delete from f4_node_balance where collector_id=? and res_id=?",collectorId,nodeRes[nodeRes.length-1-i]);
				}
			}	
				
			log.debug("res ids wait for resign : {}",store);
			
			//重新分配
			for(String nodeId : nodes)
			{
				if(store.size() == 0)
					break;
				
				// Reloaded per node within the same transaction, so the count reflects the trims
				// made above.
				Set<String> resIds = BalanceDAO.loadBalanceData(conn,nodeId,collectorId);
				if(resIds.size() >= avg)
					continue;
				
				
				String tmp = null;
				while(store.size()>0 && resIds.size() < avg)
				{
					// The HashSet yields ids in no fixed order, so which new id lands on which
					// node is arbitrary.
					tmp = store.iterator().next();
					store.remove(tmp);
					resIds.add(tmp);
					log.debug("resign {}#{} to {}",new Object[]{collectorId,tmp,nodeId});
					tpl.execute("insert into f4_node_balance(node_id,collector_id,res_id) values(?,?,?)",nodeId,collectorId,tmp);
				}
			}
	}

}
