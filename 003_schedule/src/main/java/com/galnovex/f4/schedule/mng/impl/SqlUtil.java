/*
 * Builds parameterized SQL fragments from a value object. Each helper gets the object's column
 * metadata from VoClassMetaRepo and walks the columns by index, skipping null values. For every
 * remaining column it appends a column name and a ? placeholder to a buffer the caller owns, and
 * adds the value to params in the same order. A value of type TaskInfo is always written as column
 * task_id, bound to that task's id.
 */
package com.galnovex.f4.schedule.mng.impl;

import com.galnovex.f4.schedule.node.NodeInfo;
import com.galnovex.f4.schedule.task.vos.TaskInfo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SqlUtil {

	private static final Logger log = LoggerFactory.getLogger("SqlUtil");
	
	/**
	 * Each non-null column adds "name," to fieldSb and "?," to valSb. With the prefixes used by
	 * TaskInfoServiceImpl.save, columns a and b give " a,b," and "values(?,?,"; the caller removes
	 * the trailing commas.
	 */
	public static void genInsertSqlAndParams(Object obj,StringBuffer fieldSb,StringBuffer valSb,List<Object> params) {
		VoClassMeta cm = VoClassMetaRepo.get(obj);
		for (int i=0;i<cm.getColSize();i++) {
			Object val = cm.getVal(obj, i);
			if (val != null) {
				if (val instanceof TaskInfo) {
					// 特殊处理主键
					fieldSb.append("task_id").append(",");
					valSb.append("?,");
					params.add(((TaskInfo) val).getTaskId());
				} else {
					fieldSb.append(cm.getColName(i)).append(",");
					valSb.append("?,");
					params.add(val);
				}
			}
		}
	}
	
	/**
	 * Set values go into params before condition values, which matches placeholder order only if
	 * the caller appends setSb before whSb.
	 */
	public static void genUpdateSqlAndParams(Object valObj,Object condObj,
							 						StringBuffer setSb,StringBuffer whSb,List<Object> params) {
		// 处理set语句
		VoClassMeta valcm = VoClassMetaRepo.get(valObj);
		for (int i=0;i<valcm.getColSize();i++) {
			Object val = valcm.getVal(valObj, i);
			if (val != null) {
				if (val instanceof TaskInfo) {
					// 特殊处理主键
					setSb.append("task_id").append("=?,");
					params.add(((TaskInfo) val).getTaskId());
				} else {
					setSb.append(valcm.getColName(i)).append("=?,");
					params.add(val);
				}
			}
		}
		// 去掉set语句的最后一个逗号
		setSb.deleteCharAt(setSb.length()-1);
		// 处理where语句
		VoClassMeta condcm = VoClassMetaRepo.get(condObj);
		// Each condition starts with "and ", so whSb must already hold an opening clause such as "
		// where 1=1 ".
		for (int i=0;i<condcm.getColSize();i++) {
			Object val = condcm.getVal(condObj, i);
			if (val != null) {
				if (val instanceof TaskInfo) {
					// 特殊处理主键
					whSb.append("and task_id").append("=? ");
					params.add(((TaskInfo) val).getTaskId());
				} else {
					whSb.append("and ").append(condcm.getColName(i)).append("=? ");
					params.add(val);
				}
			}
		}
	}
	
	public static void genDelSqlAndParams(Object obj,StringBuffer whSb,List<Object> params) {
		VoClassMeta cm = VoClassMetaRepo.get(obj);
		for (int i=0;i<cm.getColSize();i++) {
			Object val = cm.getVal(obj, i);
			if (val != null) {
				if (val instanceof TaskInfo) {
					// 特殊处理主键
					whSb.append(" and ").append("task_id").append("=?");
					params.add(((TaskInfo) val).getTaskId());
				} else {
					whSb.append(" and ").append(cm.getColName(i)).append("=?");
					params.add(val);
				}
			}
		}
	}
	
	/**
	 * Builds the paged-query filter; a null obj leaves whSb and params unchanged.
	 */
	public static void genPQSqlAndParams(Object obj,StringBuffer whSb,List<Object> params) {
		if (obj == null) {
			return;
		}
		// 处理where语句
		VoClassMeta cm = VoClassMetaRepo.get(obj);
		for (int i=0;i<cm.getColSize();i++) {
			Object val = cm.getVal(obj, i);
			if (val != null) {
				// Non-blank strings match by substring, so "job" binds "%job%" to like ?. A blank
				// string such as " " fails this test and reaches the last branch as an exact = ?
				// match.
				if (val instanceof String && !((String) val).trim().equals("")) {
					log.debug("colName is {},val is {}.", cm.getColName(i), val);
					whSb.append(" and ").append(cm.getColName(i)).append(" like ? ");
					params.add("%" + val + "%");
				} else if (val instanceof Boolean) {
					whSb.append(" and ").append(cm.getColName(i)).append("= ? ");
					params.add(((Boolean) val) ? 1 : 0);
				} else if (val instanceof TaskInfo) {
					// 特殊处理主键
					whSb.append(" and ").append("task_id").append("= ? ");
					params.add(((TaskInfo) val).getTaskId());
				} else {
					whSb.append(" and ").append(cm.getColName(i)).append("= ? ");
					params.add(val);
				}
			}
		}
	}
	
	/**
	 * Prints each column of a sample NodeInfo as name=value, showing Booleans as 1/0 the way
	 * genPQSqlAndParams binds them.
	 */
	public static void main(String[] args) {
		NodeInfo node = new NodeInfo();
		node.setNodeId("22222222");
		node.setIsMaster(true);
		VoClassMeta cm = VoClassMetaRepo.get(node);
		for (int i=0;i<cm.getColSize();i++) {
			Object val = cm.getVal(node, i);
			if (val instanceof Boolean) {
				System.out.print(cm.getColName(i));
				System.out.print("=");
				System.out.println(((Boolean) val) ? 1 : 0);
			} else {
				System.out.print(cm.getColName(i));
				System.out.print("=");
				System.out.println(val);
			}
		}
	}
}
