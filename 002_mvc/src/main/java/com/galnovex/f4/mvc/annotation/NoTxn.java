package com.galnovex.f4.mvc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 
 * 内部通信入口(控制层)方法不需要事务进行包装<br>
 * <br>
 * 本注解可能会在特定功能定点优化时使用，如文件上传等。<br>
 * 一般情况下无需使用，谨慎使用！<br>
 * <br>
 * In most case, we do not recommend you to use it everywhere<br>
 * However, you may use it to enhance the efficiency of your module
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface NoTxn {
}
