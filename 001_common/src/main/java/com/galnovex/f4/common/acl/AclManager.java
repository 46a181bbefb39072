package com.galnovex.f4.common.acl;

/**
 * 访问控制管理
 * 判断用户对资源是否拥有访问权限
 * 清除缓存
 */
public interface AclManager {
    /**
     * 判断用户是否有资源表示的权限<br>
     * 逻辑顺序.<br>
     * 根据userId获取所有角色，并遍历所有角色，获取角色拥有的所有资源，并遍历所有资源判断是否有包括resouce.<br>
     * 缓存 <br>
     * 根据 userId_resource 在权限缓存中判断是否有权限.<br>
     * 若无 则 根据userId获取一组角色roleId 在角色-资源缓存中找,若未找到则 通过访问控制数据提供者获取角色拥有的资源列表<br>
     * 遍历查找角色拥有资源是否包含resource<br>
     * 
     * @param usr
     *            用户
     * @param resource
     *            资源路径
     * @param tenantId
     *            租户Id
     * @return true 有权限 false 无权限
     */
    boolean check(AclUser usr, Object resource, String tenantId);
    
    /**
     * 通过userId清除缓存的用户对象以及用户拥有的角色列表
     * 
     * @param usrUID
     *            用户ID
     * @param tenantId
     *            租户ID
     */
    void cleanCachedUser(String usrUID, String tenantId);
    
    /**
     * 通过roleId清除缓存的角色对象以及角色拥有的资源列表
     * 
     * @param roleUID
     *            角色ID
     * @param tenantId
     *            租户ID
     */
    void cleanCachedRole(String roleUID, String tenantId);
    
    /**
     * 通过resId清除缓存的资源对象
     * 
     * @param resUID
     *            资源ID
     * @param tenantId
     *            租户ID
     */
    void cleanCachedResource(String resUID, String tenantId);
    
    /**
     * 获取用户对象，若缓存中有 则从缓存中获取 否则从用户提供者获取
     * 
     * @param usrUID
     *            用户ID
     * @param tenantId
     *            租户ID
     * @return 用户对象
     */
    AclUser getUser(String usrUID, String tenantId);
}
