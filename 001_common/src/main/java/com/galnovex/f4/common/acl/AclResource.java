/*
 * Base of the access-control resources: a serializable holder of an id and a name, whose
 * subclasses decide in check whether a requested resource, such as a URI, falls under them.
 */
package com.galnovex.f4.common.acl;

import java.io.Serializable;

/**
 * 访问控制资源, 由子类判断请求的资源是否属于它
 */
public abstract class AclResource implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    private String UID;
    
    private String name;
    
    public String getUID() {
        return UID;
    }
    
    public void setUID(String uid) {
        this.UID = uid;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @param res 请求的资源(如PrepareResource返回的URI)
     * @return 本资源是否允许该请求
     */
    public abstract boolean check(Object res);
}
