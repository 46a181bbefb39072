/*
 * Turns an HTTP request into the resource to check: its request URI, as given by the servlet
 * container.
 */
package com.galnovex.f4.common.acl.impl;

import com.galnovex.f4.common.acl.PrepareResource;

import javax.servlet.http.HttpServletRequest;

/**
 * 资源准备器
 */
public class PrepareResourceImpl implements PrepareResource {
    
    /**
     * 通过HttpServletRequest返回请求路径
     */
    @Override
    public Object prepare(HttpServletRequest request) throws Exception {
        return request.getRequestURI();
    }
}
