package com.galnovex.f4.common.acl;

import javax.servlet.http.HttpServletRequest;

/**
 * 资源访问控制准备数据器
 */
public interface PrepareResource {
    
    /**
     * 处理request 并返回 资源对象
     * 
     * @param request
     *            请求
     * @return 资源对象
     */
    Object prepare(HttpServletRequest request) throws Exception;
}
