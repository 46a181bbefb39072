/*
 * Serializable access-control role that holds only an id and a name behind plain getters and
 * setters, with no checks of its own on either value.
 */
package com.galnovex.f4.common.acl;

import java.io.Serializable;

/**
 * 访问控制角色
 */
public class AclRole implements Serializable {
    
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
}
