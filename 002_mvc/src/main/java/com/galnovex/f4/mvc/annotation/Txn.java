package com.galnovex.f4.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <br>
 * WEB程序接受HTTP请求，定位具体的Handler方法时，指定数据库和连接ID。<br>
 * <br>
 * annotated on class and method
 * <ul>
 * <li>the annotation on the class will be override by the annotation on the method</li>
 * <li>the timeout default is -1, keep the default value is the best choice</li>
 * </ul>
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Txn {
	/**
	 * @return txn ID<br>
	 * 必须准确指定数据库连接ID，<br>
	 * 多个Handler方法之间应该注意标签的一致性，<br>
	 * 否则多个方法之间无法共用一个数据库连接。
	 * <br>
	 * 另外需要注意，<br>
	 * 当一个方法已经在一个数据库连接中打开事务的时候，<br>
	 * 在此数据库连接ID结束事务之前，<br>
	 * 不要在此数据库连接上再开另外的数据库连接!<br>
	 * 否则会发生数据库连接死锁！！！
	 */
	String id();
	
	/**
	 * The timeout for this transaction.
	 * <p>Defaults to -1
	 */
	int timeout() default -1;
}
