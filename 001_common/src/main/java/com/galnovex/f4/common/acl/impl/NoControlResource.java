/*
 * Resource whose check accepts any requested resource, so a manager holding it grants access every
 * time.
 */
package com.galnovex.f4.common.acl.impl;

import com.galnovex.f4.common.acl.AclResource;

/**
 * 无约束的资源类<br>
 * 所有访问资源请求都通过判断
 */
public class NoControlResource extends AclResource {
    
    private static final long serialVersionUID = 5053754170881154125L;
    
    @Override
    public boolean check(Object res) {
        return true;
    }
    
}
