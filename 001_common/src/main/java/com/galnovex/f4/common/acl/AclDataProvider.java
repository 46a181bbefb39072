package com.galnovex.f4.common.acl;

/**
 * 访问控制数据提供者
 * 通过userId获取角色列表以及角色拥有的资源列表
 * 通过角色ID获取到角色对象
 * 通过资源ID获取到资源对象
 */
public interface AclDataProvider {
    
    /**
     * 通过userId获取该用户拥有的角色ID列表
     * 
     * @param usrUID
     *            用户ID
     * @param tenantId
     *            租户Id
     * @return 角色列表
     */
    String[] getRoleUIDsByUser(String usrUID, String tenantId);
    
    /**
     * 通过角色ID获取该角色拥有的资源ID列表
     * 
     * @param roleUID
     *            角色ID
     * @param tenantId
     *            租户ID
     * @return 资源列表
     */
    String[] getResourceUIDsByRole(String roleUID, String tenantId);
    
    /**
     * 通过ID获取用户
     * 
     * @param uid
     *            用户ID
     * @param tenantId
     *            租户ID
     * @return 用户对象
     */
    AclUser getUser(String uid, String tenantId);
    
    /**
     * 通过ID获取角色
     * 
     * @param uid
     *            角色ID
     * @param tenantId
     *            租户ID
     * @return 角色对象
     */
    AclRole getRole(String uid, String tenantId);
    
    /**
     * 通过ID获取资源
     * 
     * @param uid
     *            资源ID
     * @param tenantId
     *            租户ID
     * @return 资源对象
     */
    AclResource getResource(String uid, String tenantId);
}
