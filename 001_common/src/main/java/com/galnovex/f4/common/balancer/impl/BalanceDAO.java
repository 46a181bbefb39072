/*
 * Static JDBC helpers for cluster membership and work assignment. They use F4_NODE_INFO, which
 * holds one row per node with status, heartbeat and master flag, and f4_node_balance, which maps
 * resource ids to a node and collector. Every method wraps the caller's connection in a new
 * JdbcTemplate, so the caller controls the connection. A node counts as alive when status=1 and
 * its heartbeat is newer than now minus deadLine seconds. With deadLine=90 the cutoff is the
 * current time minus 90,000 ms.
 */
package com.galnovex.f4.common.balancer.impl;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.common.database.JdbcTemplate;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BalanceDAO {
    private static Logger log = LoggerFactory.getLogger("com.galnovex.f4.common.balancer.impl.BalanceDAO");

    /**
     * Refreshes this node's row; when the update matches no row, for example on first start or
     * after deleteDeadNode removed it, the node inserts itself as alive and not master.
     */
    public static void heartbeat(Connection conn) throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
        int ret = jdbcTemplate.execute("update F4_NODE_INFO set status=?, heartbeat=?, updated_at=? where id=?",
                new Object[]{1, new Date(), new Date(), NodeUtil.getNodeId()});
        if (ret > 0) {
            log.debug("node {} heartbeat success ", NodeUtil.getNodeId());
            return;
        } else {
            ret = jdbcTemplate
                    .execute(
                            "insert into F4_NODE_INFO (id,name,status,heartbeat,is_master,created_at,updated_at) values(?,?,?,?,?,?,?)",
                            new Object[]{NodeUtil.getNodeId(), NodeUtil.getNodeName(), 1, new Date(), 0, new Date(),
                                    new Date()});
            if (ret > 0) {
                log.debug("node {} registered success ", NodeUtil.getNodeId());
            }
        }
    }

    /**
     * Returns true only when no alive master exists and this node then marks its own row as
     * master.
     */
    public static boolean toBeMaster(Connection conn, int deadLine) throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);

        // The log treats an empty result as a failed lock, but the method goes on to the master
        // check either way.
        List result = jdbcTemplate.selectForUpdate("select id from F4_NODE_INFO");
        if (result.size() == 0) {
            log.debug("lock table f4_node_info for update failed.");
        } else {
            log.debug("lock table f4_node_info for update success : {}", result.size());
        }
        String mid = getMasterId(conn, deadLine);
        if (mid != null) {
            log.debug("find alive master : {}", mid);
            return false;
        } else {
            log.debug("not find alive master .");
            //无可用的master.所有杀死所有可疑节点
            int ret = updateDeadNodeStatus(conn, deadLine);
            log.debug("update {} dead node.", ret);
            //将自己设置成master
            ret = jdbcTemplate.execute("update f4_node_info set is_master=?,updated_at=? where id=?", new Object[]{1, new Date(),
                    NodeUtil.getNodeId()});
            log.debug("node {} become master {}", NodeUtil.getNodeId(), ret == 1);
            // An update count other than 1, such as when this node has no row yet, counts as
            // failure.
            if (ret == 1) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * 获取master.节点，必须是健康的和status=1节点
     *
     * @param conn
     * @param deadLine
     * @return
     * @throws Exception
     */
    public static String getMasterId(Connection conn, int deadLine) throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
        // If several rows match, the first one returned is used.
        List<Map<String, Object>> ret = jdbcTemplate.query("select id from F4_NODE_INFO where status=? and is_master=? and heartbeat>?",
                1, 1, new Date(System.currentTimeMillis() - deadLine * 1000));
        if (ret.size() > 0) {
            // The column is read under the key "ID", so this depends on the template returning
            // upper-case keys.
            return (String) ret.get(0).get("ID");
        } else {
            return null;
        }
    }

    public static Set<String> getAliveNodeIds(Connection conn, int deadLine) throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
        List<Map<String, Object>> ret = jdbcTemplate
                .query("select id from F4_NODE_INFO where status=? and heartbeat>? order by id", 1,
                        new Date(System.currentTimeMillis() - deadLine * 1000));
        // A HashSet drops the SQL ordering by id; an empty query yields an empty set, never null.
        Set<String> li = new HashSet<String>();
        if (ret.size() > 0) {

            for (Map<String, Object> item : ret) {
                li.add((String) item.get("ID"));
            }
        }
        return li;
    }

    public static int updateDeadNodeStatus(Connection conn, int deadLine) throws Exception {
        JdbcTemplate jdbcTemplate = new JdbcTemplate(conn);
        // Uses a strict less-than, so a heartbeat exactly at the cutoff is neither alive by the
        // query above nor marked dead here.
        return jdbcTemplate.execute("update F4_NODE_INFO set status=?, is_master=?, updated_at=? where heartbeat<?",
                new Object[]{0, 0, new Date(), new Date(System.currentTimeMillis() - deadLine * 1000)});
    }

    /**
     * 删除超过指定deadline的节点信息
     *
     * @param conn
     * @param deadLine
     * @return
     */
    public static int deleteDeadNode(Connection conn, int deadLine) throws Exception {
        JdbcTemplate tpl = new JdbcTemplate(conn);
        // Only rows already marked dead and not master are removed; updateDeadNodeStatus must mark
        // them first.
        return tpl.execute("delete from f4_node_info where status=? and is_master=? and heartbeat<?", 0, 0,
                new Date(System.currentTimeMillis() - deadLine * 1000));

    }

    /**
     * 加载指定nodeId,collectorId的分配结果
     *
     * @param conn
     * @param nodeId
     * @param collectorId
     * @return
     */
    public static Set<String> loadBalanceData(Connection conn, final String nodeId, final String collectorId)
            throws Exception {
        JdbcTemplate tpl = new JdbcTemplate(conn);
        List<String> ret = tpl.query("select res_id from f4_node_balance where node_id=? and collector_id=?",
                new JdbcTemplate.RowMapper<String>() {
                    @Override
                    public String mapper(ResultSet rs) throws Exception {
                        return rs.getString("RES_ID");
                    }
                }, nodeId, collectorId);
        // Copying into a set collapses duplicate res_id rows into one entry.
        Set<String> tmp = new HashSet<String>();
        tmp.addAll(ret);
        return tmp;
    }

    /**
     * Returns the resources assigned under this collector on every node, not just the current one.
     */
    public static Set<String> loadBalanceData(Connection conn, final String collectorId) throws Exception {
        JdbcTemplate tpl = new JdbcTemplate(conn);
        List<String> ret = tpl.query("select res_id from f4_node_balance where collector_id=?",
                new JdbcTemplate.RowMapper<String>() {

                    @Override
                    public String mapper(ResultSet rs) throws Exception {
                        return rs.getString("RES_ID");
                    }
                }, collectorId);
        Set<String> tmp = new HashSet<String>();
        tmp.addAll(ret);
        return tmp;
    }
}
