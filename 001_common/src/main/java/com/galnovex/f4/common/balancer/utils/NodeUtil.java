/*
 * Static helpers shared across a clustered node: a stable node id, the JVM runtime name, random
 * UUIDs, truncated stack traces, a thread-pool size with a fallback, and SQL text that adds row
 * paging to a query in three dialects. The node id is the MD5 of the collected local MAC addresses
 * joined with the path the code was loaded from. That id is the only computed state, kept in a
 * static field that is filled once under the class lock.
 */
package com.galnovex.f4.common.balancer.utils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeUtil {
	private static final Logger log = LoggerFactory.getLogger("com.galnovex.f4.common.balancer.utils.Node");

	/**
	 * Cached result of getNodeId; null until the first call computes it.
	 */
	private static String nodeId = null;

	public static String getNodeId() throws Exception {
		// Fast path without locking once the id is set; the check is repeated inside the lock so
		// concurrent first callers compute it only once.
		if (nodeId != null)
			return nodeId;

		synchronized (NodeUtil.class) {
			if (nodeId == null) {
				String dir = getDeploymentDir();
				String macs = getLocalMac();
				// The hash input is the MAC list followed by the code location, so two copies
				// started from different directories on one host get different ids, while a
				// restart from the same place keeps the same id.
				nodeId = getMD5(macs + dir);
				log.info("gen node id : {} \n [macs:{}, deployDir:{}]", nodeId, macs, dir);
			}
		}

		return nodeId;
	}

	public static String getNodeName() {
	    RuntimeMXBean rtmxBean = ManagementFactory.getRuntimeMXBean();
	    return rtmxBean.getName();
	}

	public static String getUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * 根据字符计算出MD5的哈希值
	 *
	 * @param input
	 * @return
	 */
	public static String getMD5(String input) throws Exception {
		// input.getBytes() uses the platform default charset, so non-ASCII input can hash
		// differently on hosts with different default encodings.
		try {
			// Static getInstance method is called with hashing MD5
			MessageDigest md = MessageDigest.getInstance("MD5");

			// digest() 方法被调用来计算信息摘要
			//  计算完成后摘要被返回以byte数组
			byte[] messageDigest = md.digest(input.getBytes());

			// 将字节转换为表示十六进制值的信号表示
			BigInteger number = new BigInteger(1, messageDigest);

			// 把哈希值转换成32位字符
			String hashtext = number.toString(16);

			// 前面缺0补位
			while (hashtext.length() < 32) {
				// BigInteger drops leading zero digits, so a digest whose first byte is 0x0a
				// prints as 31 hex characters and gets one '0' back here; the result is always 32
				// lowercase hex characters.
				hashtext = "0" + hashtext;
			}

			return hashtext;
		} catch (NoSuchAlgorithmException e) {
			// The checked lookup failure is wrapped in a plain Exception that keeps it as the
			// cause.
			throw new Exception("md5 error,msgInfo: " + e.getMessage(), e);
		}
	}

	/**
	 * 获取jar运行部署目录
	 *
	 * @return
	 */
	private static String getDeploymentDir() {
        return NodeUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
    }

	private static String getLocalMac() throws Exception {
		try {
			StringBuffer macSb = new StringBuffer();
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				// Interfaces without a hardware address and point-to-point links are skipped; each
				// remaining MAC is followed by ';' in enumeration order, so no qualifying
				// interface gives an empty string.
				if (ni.getHardwareAddress() == null || ni.isPointToPoint())
					continue;
				String mac = formatMac(ni.getHardwareAddress());
				if (mac != null) {
					macSb.append(mac).append(";");
				}
			}
			return macSb.toString();
		} catch (Throwable e) {
			throw new Exception("get local Media Access Control Address error,msgInfo : " + e.getMessage(), e.getCause());
		}
	}

	private static String formatMac(byte[] mac) {
		if (mac == null) return null;

	    StringBuffer sb = new StringBuffer("");
	    String str = "";
	    // Masking with 0xff maps a negative byte to 0..255 and single hex digits are zero-padded,
	    // so bytes {0x0a, 0xff, 0x01} become "0A-FF-01"; an empty array gives an empty string.
	    for (int i = 0; i < mac.length; i++) {
	      if (i != 0) {
	        sb.append("-");
	      }
	      //字节转换为整数
	      int temp = mac[i] & 0xff;
	      str = Integer.toHexString(temp);
	      if (str.length() == 1) {
	        sb.append("0").append(str);
	      } else {
	        sb.append(str);
	      }
	    }

	    return sb.toString().toUpperCase();
	}

	/**
	 * 获取exception 的堆栈,失败时返回null
	 * @param t
	 * @param length 返回堆栈信息的字符串长度
	 * @return
	 */
	public static String getErrorStack(Throwable t, int length) {
        try {
            StringWriter sw = new StringWriter();
            t.printStackTrace(new PrintWriter(sw));
            byte[] ret = sw.toString().getBytes("UTF-8");
            // length counts UTF-8 bytes of the trace, not characters, and a length at or above the
            // total returns the whole trace; any failure, such as a null throwable or a negative
            // length, is logged and gives null.
            return new String(ret, 0, length >= ret.length ? ret.length : length, "UTF-8");
        } catch (Exception e) {
            log.error("get Error Stack error! " + e.getMessage(), e);
            return null;
        }
    }

	public static int getThreadPoolCount(String threadCount) {
		if(threadCount == null || threadCount.trim().equals("")){
			log.warn("f4config#f4.schedule.threadPool.threadCount value is null or '',"
					+ "thread pool size will use default value of 15.");
			return 15;
		}

		try{
			// parseInt does not trim, so a value with surrounding spaces falls back to 15 below;
			// zero and negative values are returned unchanged.
			return Integer.parseInt(threadCount);
		}catch(NumberFormatException e){
			log.error("number format exception",e);
			return 15;
		}
	}

	/**
	 * 获取oracle 分页查询sql语句
	 */
	public static String getOraclePageQuerySql(String sql){
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT * FROM (");
		sb.append("SELECT A.* ,ROWNUM R FROM (");
		sb.append(sql);
		// The first placeholder is the inclusive upper row bound and the second the exclusive
		// lower bound: for rows 11 to 20, bind 20 then 10.
		sb.append(" ) A WHERE ROWNUM <= ? ");
		sb.append(") B WHERE R > ?");

		return sb.toString();
	}
	//IBM DB2
	public static String getDB2PageQuerySql(String sql) {
       StringBuffer sb = new StringBuffer();
       sb.append("SELECT * FROM(");
       sb.append("SELECT A2.*,ROWNUMBER() OVER() AS ROWID FROM(");
       sb.append(sql);
       sb.append(" ) AS A2 ) AS A1");
       // Bound in the same order as the ROWNUM form: inclusive upper bound first, then exclusive
       // lower bound.
       sb.append(" WHERE A1.ROWID <= ? and A1.ROWID > ?");
       return sb.toString();
	}
	//MicroSoft Sql Server
	public static String getMsSqlPageQuerySql(String sql,int pageSize,int curPage) {

		StringBuffer sb = new StringBuffer();
		sb.append("SELECT TOP ");
		// Both TOP clauses keep pageSize*curPage rows, with page 0 treated as page 1, and no
		// offset is applied: pageSize 10 and curPage 3 return the first 30 rows.
		sb.append(pageSize*(curPage==0?1:curPage));
		sb.append(" T.* FROM (");
		// The inner TOP goes right after the first SELECT, found case-insensitively, keeping the
		// original text on both sides; a query without SELECT is wrapped unchanged.
		if((sql.toUpperCase()).indexOf("SELECT")!=-1){
			int SELECT_INDEX = (sql.toUpperCase()).indexOf("SELECT");
			sb.append(sql.substring(0, SELECT_INDEX+6));
			sb.append(" TOP ");
			sb.append(pageSize*(curPage==0?1:curPage));
			sb.append(" ");
			sb.append(sql.substring(SELECT_INDEX+6));
		}else{
			sb.append(sql);
		}
		sb.append(") AS T");
		return sb.toString();
	}

	/**
	 * Prints the code location and MAC list, then computes the node id, which is logged rather
	 * than printed.
	 */
	public static void main(String[] args) throws Exception {
		System.out.println(getDeploymentDir());

		System.out.println(getLocalMac());

		getNodeId();
	}

}
