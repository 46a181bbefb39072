/*
 * Same permission search as the RedisTemplate-based manager, but caching through a RedissonClient:
 * each key is an RBucket whose value and expiry are written in one set call. A non-null client
 * turns on caching of outcomes, role-id and resource-id arrays, user objects and resource objects;
 * a null client sends every call to the AclDataProvider and makes the clean methods do nothing.
 * Keys follow the same F4.ACL. tenant and mark scheme, so the two managers read and write the same
 * key names.
 */
package com.galnovex.f4.common.acl.impl;

import com.galnovex.f4.common.acl.AclDataProvider;
import com.galnovex.f4.common.acl.AclManager;
import com.galnovex.f4.common.acl.AclResource;
import com.galnovex.f4.common.acl.AclUser;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclManagerRedissonImpl implements AclManager {
    
    private static Logger log = LoggerFactory.getLogger("AclManagerRedissonImpl");
    /**
     * key前缀
     */
    private static final String KEY_PREFIX = "F4.ACL.";
    /**
     * 缓存用户、用户角色列表、角色、角色资源、资源过期时间（分钟）
     */
    private long cacheExpireTime = 30;
    
    private AclDataProvider provider = null;
    
    /**
     * Whether this is null picks caching or direct provider calls in every method.
     */
    private RedissonClient redissonClient;
    
    public long getCacheExpireTime() {
        return cacheExpireTime;
    }
    
    public void setCacheExpireTime(long cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }
    
    public AclDataProvider getProvider() {
        return provider;
    }
    
    public void setProvider(AclDataProvider provider) {
        this.provider = provider;
    }
    
    public RedissonClient getRedissonClient() {
        return redissonClient;
    }
    
    public void setRedissonClient(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }
    
    /**
     * 判断用户对resouce是否有访问的权限<br>
     * 
     * @param usr
     *            用户
     * @param resource
     *            资源路径
     * @param tenantId
     *            租户Id
     * @return true 有权限 false 无权限
     */
    @Override
    public boolean check(AclUser usr, Object resource, String tenantId) {
        // Only the UID is used, so usr must not be null.
        String usrUID = usr.getUID();
        
        if (redissonClient != null) {
            // A cached outcome under the tenant, user and resource key answers without touching
            // the provider; null means no entry.
            Boolean ret = redissonClient.<Boolean> getBucket(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_",
                    String.valueOf(resource))).get();
            
            if (ret != null) {
                return ret;
            }
            
            String urk = getKey(KEY_PREFIX, tenantId, ".UR_", usrUID);
            // 根据userId获取角色列表
            String[] roleIds = redissonClient.<String[]> getBucket(urk).get();
            
            if (roleIds == null) {
                roleIds = provider.getRoleUIDsByUser(usrUID, tenantId);
                RBucket<String[]> bucket = redissonClient.getBucket(urk);
                // Value and cacheExpireTime expiry are written in one call, unlike the two-step
                // set and expire of the template-based manager.
                bucket.set(roleIds, cacheExpireTime, TimeUnit.MINUTES);
            }
            
            String[] resIds = null;
            String rrk = null;
            // Roles are tried in provider order and the loop returns on the first matching
            // resource, so later roles are not read on a hit.
            for (String roleID : roleIds) {
                // 根据角色ID获取该角色下的资源列表
                rrk = getKey(KEY_PREFIX, tenantId, ".RR_", roleID);
                resIds = redissonClient.<String[]> getBucket(rrk).get();
                if (resIds == null) {
                    resIds = provider.getResourceUIDsByRole(roleID, tenantId);
                    RBucket<String[]> bucket = redissonClient.getBucket(rrk);
                    bucket.set(resIds, cacheExpireTime, TimeUnit.MINUTES);
                }
                
                for (String resId : resIds) {
                    // Goes through the private getResource, so each resource object is cached
                    // under its .RES_ key.
                    AclResource res = this.getResource(resId, tenantId);
                    // 遍历资源列表 判断用户是否有该资源的访问权限 若有 则记录结果到缓存
                    if (res != null && res.check(resource)) {
                        RBucket<Boolean> bucket = redissonClient.getBucket(getKey(KEY_PREFIX, tenantId, "." + usrUID
                                + "_", resource.toString()));
                        bucket.set(true, cacheExpireTime, TimeUnit.MINUTES);
                        return true;
                    }
                }
            }
            
            // No role had a matching resource; caching false means a later grant is not seen until
            // this key expires.
            RBucket<Boolean> bucket = redissonClient.getBucket(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_",
                    resource.toString()));
            bucket.set(false, cacheExpireTime, TimeUnit.MINUTES);
            return false;
        } else {
            // Uncached path: the same search, with every lookup asking the provider.
            String[] roleIds = provider.getRoleUIDsByUser(usrUID, tenantId);
            
            String[] resIds = null;
            for (String roleID : roleIds) {
                resIds = provider.getResourceUIDsByRole(roleID, tenantId);
                for (String resId : resIds) {
                    // 查找资源
                    AclResource res = this.getResource(resId, tenantId);
                    if (res != null && res.check(resource)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * 通过userId清除缓存的用户对象以及用户拥有的角色列表
     * 
     * @param usrUID
     *            用户ID
     * @param tenantId
     *            租户ID
     */
    @Override
    public void cleanCachedUser(String usrUID, String tenantId) {
        // 清除用户数据以及缓存的角色列表
        if (redissonClient != null) {
            // Cached check outcomes for this user are not removed; they stay until they expire.
            String key1 = getKey(KEY_PREFIX, tenantId, ".USR_", usrUID);
            redissonClient.getBucket(key1).delete();
            String key2 = getKey(KEY_PREFIX, tenantId, ".UR_", usrUID);
            redissonClient.getBucket(key2).delete();
            log.info("clean cached user by userId {} and the associated role by roleId {} success.", key1, key2);
        }
    }
    
    /**
     * 通过roleId清除缓存的角色对象以及角色拥有的资源列表
     * 
     * @param roleUID
     *            角色ID
     * @param tenantId
     *            租户ID
     */
    @Override
    public void cleanCachedRole(String roleUID, String tenantId) {
        // 清除角色数据以及缓存的资源列表
        if (redissonClient != null) {
            // Removing the .RR_ key forces the next check to reload this role's resource ids from
            // the provider.
            String key1 = getKey(KEY_PREFIX, tenantId, ".ROL_", roleUID);
            redissonClient.getBucket(key1).delete();
            String key2 = getKey(KEY_PREFIX, tenantId, ".RR_", roleUID);
            redissonClient.getBucket(key2).delete();
            log.info("clean cached role by roleId {} and the associated resource by resId {} success.", key1, key2);
        }
    }
    
    /**
     * 通过resId清除缓存的资源对象
     * 
     * @param resUID
     *            资源ID
     * @param tenantId
     *            租户ID
     */
    @Override
    public void cleanCachedResource(String resUID, String tenantId) {
        // 清除资源数据
        if (redissonClient != null) {
            // Outcomes already cached from this resource stay until they expire.
            String key = getKey(KEY_PREFIX, tenantId, ".RES_", resUID);
            redissonClient.getBucket(key).delete();
            log.info("clean cached resource by resId {} success.", key);
        }
    }
    
    /**
     * 通过用户ID获取缓存的用户实例对象
     * 
     * @param usrUID
     *            用户ID
     * @param tenantId
     *            租户ID
     * @return AclUser 用户对象
     */
    @Override
    public AclUser getUser(String usrUID, String tenantId) {
        AclUser usr = null;
        
        if (redissonClient != null) {
            String key = getKey(KEY_PREFIX, tenantId, ".USR_", usrUID);
            // Cache-aside read: a miss asks the provider and stores the answer for cacheExpireTime
            // minutes.
            usr = redissonClient.<AclUser> getBucket(key).get();
            
            if (usr == null) {
                usr = provider.getUser(usrUID, tenantId);
                RBucket<AclUser> bucket = redissonClient.<AclUser> getBucket(key);
                bucket.set(usr, cacheExpireTime, TimeUnit.MINUTES);
            }
        } else {
            usr = provider.getUser(usrUID, tenantId);
        }
        return usr;
    }
    
    /**
     * 通过资源ID获取缓存的资源实例对象
     * 
     * @param resUID
     *            资源ID
     * @param tenantId
     *            租户ID
     * @return AclResource 资源对象
     */
    private AclResource getResource(String resUID, String tenantId) {
        // Private here, used only by check; same cache-aside read under the .RES_ key.
        AclResource res = null;
        if (redissonClient != null) {
            String key = getKey(KEY_PREFIX, tenantId, ".RES_", resUID);
            res = redissonClient.<AclResource> getBucket(key).get();
            if (res == null) {
                res = provider.getResource(resUID, tenantId);
                RBucket<AclResource> bucket = redissonClient.<AclResource> getBucket(key);
                bucket.set(res, cacheExpireTime, TimeUnit.MINUTES);
            }
        } else {
            res = provider.getResource(resUID, tenantId);
        }
        return res;
    }
    
    /**
     * Blank or null tenant omits the tenant part, e.g. mark .UR_ and user u9 give F4.ACL..UR_u9.
     */
    private String getKey(String gPrefix, String tenantId, String mark, String suffix) {
        if (tenantId == null || tenantId.trim().equals("")) {
            return gPrefix + mark + suffix;
        }
        return gPrefix + tenantId + mark + suffix;
    }
}
