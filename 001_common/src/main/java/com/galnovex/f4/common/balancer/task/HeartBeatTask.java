/*
 * Each run records this node's heartbeat and decides the master flag in one transaction. If
 * getMasterId finds a master within the window, the flag is whether that id equals this node's id.
 * Otherwise the result of toBeMaster becomes the flag. BalanceTask and CleanDataTask read that
 * flag.
 */
package com.galnovex.f4.common.balancer.task;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.impl.BalanceDAO;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;

import java.sql.Connection;

public class HeartBeatTask extends BaseTask
{
   private BalancerImpl balancer;
   private DBServiceImpl dbService;
   
   public HeartBeatTask(Balancer b,DBService svc)
   {
	   balancer = (BalancerImpl)b;
	   dbService = (DBServiceImpl)svc;
   }
   
	@Override
	public void execute() 
	{
		String mid = null;
		String currNodeId = null;
		try
		{
			currNodeId = NodeUtil.getNodeId();
			dbService.beginTxnById(dbService.defTxn, -1);
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			BalanceDAO.heartbeat(conn);
			// The window heartbeat*maxInterval is the same one BalanceTask uses for alive nodes;
			// for example, heartbeat 10 and maxInterval 3 give 30.
			mid = BalanceDAO.getMasterId(conn,balancer.getHeartbeat()*balancer.getMaxInterval());
			if(mid == null)
				balancer.setMaster(BalanceDAO.toBeMaster(conn,balancer.getHeartbeat()*balancer.getMaxInterval()));
			else
				balancer.setMaster(mid.equals(currNodeId)); //是否是master节点
			dbService.endTxn(true);
		}
		catch(Throwable t)
		{
			// An exception thrown before setMaster leaves the flag as the previous run set it.
			log.error(t.getMessage(),t);
			try
			{
				dbService.endTxn(false);
			}
			catch(Throwable e)
			{

			}
		}
		finally
		{
			dbService.clean();
		}
	}

}
