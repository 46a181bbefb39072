package com.galnovex.f4.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * WEB程序接受HTTP请求，定位具体的Handler方法时，动态切换数据库连接池ID和连接ID。<br>
 * 注意：入参的个数必须保证一致，一一对应。<br>
 * 可注解在类上和方法上，方法上的注解会优先，即类上的注解会被方法上注解的覆盖掉。
 * 
 */
@Target({ ElementType.TYPE, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Conn {
	/**
	 * @return 连接池数组
	 */
	String[] ids();

	/**
	 * @return 连接ID数组
	 */
	String[] names();
}
