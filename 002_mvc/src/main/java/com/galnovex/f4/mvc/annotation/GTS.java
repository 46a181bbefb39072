package com.galnovex.f4.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 给本地事务对应的数据库操作赋予全局事务标签<br>
 * 可用此标签进行跟踪，性能分析等<br>
 * <br>
 * Tag DB operation under local transaction with the Global Transaction Soft
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface GTS {
	/**
	 * preparing SQL statement : <version>[.<clusterNumber>] | <transId>
	 * [:<branchId>]
	 * 
	 * @return SQL语句准备开始之前需要做的标签操作
	 */
	String preSql();

	/**
	 * after sql statement executed
	 * 
	 * @return SQL语句执行结束之后需要做的标签操作
	 */
	String postSql();
}
