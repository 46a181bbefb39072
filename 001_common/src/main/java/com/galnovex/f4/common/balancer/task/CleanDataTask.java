/*
 * On the master node only, calls BalanceDAO.deleteDeadNode with deadLine to prune node records,
 * logging how many were removed. It commits on success and rolls back on any failure, and
 * dbService.clean always runs afterwards.
 */
package com.galnovex.f4.common.balancer.task;

import com.galnovex.f4.common.balancer.Balancer;
import com.galnovex.f4.common.balancer.impl.BalanceDAO;
import com.galnovex.f4.common.balancer.impl.BalancerImpl;
import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.DBService;
import com.galnovex.f4.common.database.impl.DBServiceImpl;

import java.sql.Connection;

public class CleanDataTask extends BaseTask{
   private BalancerImpl balancer;
   private DBServiceImpl dbService;
   /**
    * 24*60*60 = 86400, passed unchanged to deleteDeadNode as its threshold.
    */
   private int deadLine = 24*60*60;
   
   public CleanDataTask(Balancer b,DBService svc)
   {
	   balancer = (BalancerImpl)b;
	   dbService = (DBServiceImpl)svc;
   }
   
	@Override
	public void execute() 
	{
		// Non-master nodes skip all database work, so only the elected node prunes node records in
		// each cycle.
		if(!balancer.isMaster())
		{
			try
			{
				log.info("current node {} is NOT master, quit process",NodeUtil.getNodeId());
			}
			catch(Throwable t)
			{
				log.error(t.getMessage(),t);
			}

			return ;
		}
		
		try
		{
			dbService.beginTxnById(dbService.defTxn, -1);
			Connection conn = dbService.openConnById(dbService.defDs, dbService.defSchema);
			int ret = BalanceDAO.deleteDeadNode(conn, deadLine);
			log.info("delete {} node from f4_node_info table.",ret);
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
				log.error(t.getMessage(),t);
			}
		}
		finally{
			dbService.clean();
		}
	}

}
