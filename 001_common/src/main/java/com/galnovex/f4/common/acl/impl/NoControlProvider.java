/*
 * Data provider that lets everyone through: every user gets one fixed role, that role holds one
 * fixed resource id, and every resource id resolves to the same NoControlResource, whose check
 * accepts anything. A manager check that reaches this provider therefore finds a match on the
 * first resource and returns true.
 */
package com.galnovex.f4.common.acl.impl;

import com.galnovex.f4.common.acl.AclDataProvider;
import com.galnovex.f4.common.acl.AclResource;
import com.galnovex.f4.common.acl.AclRole;
import com.galnovex.f4.common.acl.AclUser;

/**
 * 不需要访问控制逻辑的控制器对象
 */
public class NoControlProvider implements AclDataProvider {
    
    /**
     * Shared by every call to getRole, whatever UID or tenant is passed.
     */
    private AclRole role = null;
    
    /**
     * Shared by every call to getResource; being a NoControlResource, it accepts any requested
     * resource.
     */
    private AclResource res = null;
    
    /**
     * 无数据提供者构造 新建默认角色和资源(用户每次获取权限都为一个固定的资源)
     */
    public NoControlProvider() {
        role = new AclRole();
        role.setUID(Integer.toString(-1));
        role.setName("anonymRole");
        res = new NoControlResource();
        res.setUID(Integer.toString(1000));
        res.setName("anonymResource");
    }
    
    /**
     * 返回一个固定的资源对象
     * @param uid 资源ID
     * @param tenantId 租户ID
     * @return 无约束的资源对象
     */
    public AclResource getResource(String uid, String tenantId) {
        return res;
    }
    
    @Override
    public String[] getResourceUIDsByRole(String roleUID, String tenantId) {
        // The single id returned here is the UID of the fixed resource, so a manager's lookup of
        // it leads back to the same object.
        return new String[] { res.getUID() };// just return 1000
    }
    
    /** 
     * 返回一个固定的角色对象
     * @param uid 角色id
     * @param tenantId 租户ID
     */
    @Override
    public AclRole getRole(String uid, String tenantId) {
        return role;
    }
    
    @Override
    public String[] getRoleUIDsByUser(String usrUID, String tenantId) {
        // Every user, in every tenant, gets this one role id, so a manager's check always has
        // exactly one role to walk.
        return new String[] { role.getUID() };// just return -1
    }
    
    @Override
    public AclUser getUser(String uid, String tenantId) {
        // A new object is built on each call, carrying the asked UID and a fixed name.
        AclUser usr = new AclUser();
        usr.setUID(uid);
        usr.setName("anonymUser");
        
        return usr;
    }
}
