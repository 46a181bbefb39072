/*
 * Decides whether a user may access a resource by walking user to role ids to resource ids to
 * resource objects, asking each resource object to check the requested resource. When a
 * RedisConnectionFactory is set, every step is cached in Redis under keys built by getKey and
 * expiring after cacheExpireTime minutes: role-id and resource-id arrays and user, role and
 * resource objects go through one template, and per user and resource outcomes go through another.
 * Without a factory each call goes straight to the AclDataProvider and the clean methods do
 * nothing. The provider must be set before check or any get method runs, or a cache miss fails.
 */
package com.galnovex.f4.common.acl.impl;

import com.galnovex.f4.common.acl.AclDataProvider;
import com.galnovex.f4.common.acl.AclManager;
import com.galnovex.f4.common.acl.AclResource;
import com.galnovex.f4.common.acl.AclRole;
import com.galnovex.f4.common.acl.AclUser;

import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.JdkSerializationRedisSerializer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * 访问控制管理<br>
 * 通过缓存用户的角色列表、角色列表拥有的资源列表来提高访问控制的性能<br>
 * 缓存减少了对用户的角色列表、角色列表拥有的资源列表的查找<br>
 * 根据用户名、资源判断用户是否有访问权限<br>
 * 如果缓存有记录<br>
 * <ul>
 * <li>则会从缓存中根据user、res获取到之前的结果，并根据之前的结果判断是否有该资源的访问权限。</li>
 * </ul>
 * 如果缓存无记录<br>
 * <ul>
 * <li>则判断用户是否拥有该资源的资源路径，并在缓存中记录结果。</li>
 * </ul>
 */
public class AclManagerImpl implements AclManager {
    
    private static Logger log = LoggerFactory.getLogger("AclManager");
    
    /**
     * key前缀
     */
    private static final String KEY_PREFIX = "F4.ACL.";
    /**
     * 缓存用户、用户角色列表、角色、角色资源、资源过期时间（分钟）
     */
    private long cacheExpireTime = 30;
    
    /**
     * Source of users, roles and resources; called on each cache miss, and on each call when
     * redisFactory is null.
     */
    private AclDataProvider provider = null;
    
    /**
     * Whether this is null picks the mode of every method: non-null means Redis caching, null
     * means direct provider calls and clean methods that do nothing.
     */
    private RedisConnectionFactory redisFactory = null;
    
    /**
     * Built lazily by getObjCache; holds role-id arrays, resource-id arrays and user, role and
     * resource objects.
     */
    private RedisTemplate<String, Object> objCache = null;
    
    /**
     * Built lazily by getResultCache; holds one true or false per tenant, user and resource
     * string.
     */
    private RedisTemplate<String, Boolean> resultCache = null;
    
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
    
    public RedisConnectionFactory getRedisFactory() {
        return redisFactory;
    }
    
    /**
     * Builds the template once under the instance lock and returns the same one afterwards;
     * returns null while redisFactory is unset. Keys are stored as the plain bytes of the string,
     * so they can be matched by the KEY_PREFIX pattern in cleanCachedAll.
     */
    public synchronized RedisTemplate<String, Object> getObjCache() { 
    	if (redisFactory != null && objCache == null) {
    		objCache = new RedisTemplate<String, Object>();
            objCache.setConnectionFactory(redisFactory);
            objCache.afterPropertiesSet();
            objCache.setKeySerializer(new RedisSerializer<String>() {
                
                @Override
                public byte[] serialize(String t) throws SerializationException {
                    return t.getBytes();
                }
                
                @Override
                public String deserialize(byte[] bytes) throws SerializationException {
                    if (bytes == null) {
                        return null;
                    }
                    return new String(bytes);
                }
            });
            // Values are written with Java serialization, so every array and object cached here
            // must be serializable.
            objCache.setValueSerializer(new JdkSerializationRedisSerializer());
		}
        return objCache;
    }
    
    /**
     * Same lazy, locked construction as getObjCache, but values are stored as the text of the
     * Boolean.
     */
    public synchronized RedisTemplate<String, Boolean> getResultCache() {
    	if (redisFactory != null && resultCache == null) {
    		resultCache = new RedisTemplate<String, Boolean>();
            resultCache.setConnectionFactory(redisFactory);
            resultCache.afterPropertiesSet();
            resultCache.setKeySerializer(new RedisSerializer<String>() {
                
                @Override
                public byte[] serialize(String t) throws SerializationException {
                    return t.getBytes();
                }
                
                @Override
                public String deserialize(byte[] bytes) throws SerializationException {
                    if (bytes == null) {
                        return null;
                    }
                    return new String(bytes);
                }
            });
            resultCache.setValueSerializer(new RedisSerializer<Boolean>() {
                
                @Override
                public byte[] serialize(Boolean t) throws SerializationException {
                    return t.toString().getBytes();
                }
                
                @Override
                public Boolean deserialize(byte[] bytes) throws SerializationException {
                    // A missing key reads as null, so check goes on to the provider.
                    if (bytes == null) {
                        return null;
                    }
                    // Boolean.valueOf returns true only for the text true in any case, so any
                    // other stored text reads back as false.
                    return Boolean.valueOf(new String(bytes));
                }
            });
		}
        return resultCache;
    }
    
    public void setRedisFactory(RedisConnectionFactory redisFactory) {
        this.redisFactory = redisFactory;
    }
    
    public void setAclDataProvider(AclDataProvider provider) {
        this.provider = provider;
    }
    
    public AclDataProvider getAclDataProvider() {
        return provider;
    }
    
    /**
     * 判断用户对resouce是否有访问的权限<br>
     * 
     * @param usr
     *            用户
     * @param resouce
     *            资源
     * @param tenantId
     *            租户ID
     * @return true 有权限 false 无权限
     */
    @Override
    public boolean check(AclUser usr, Object resouce, String tenantId) {
        // Checks by the user's UID alone, so usr must not be null.
        return this.check(usr.getUID(), resouce, tenantId);
    }
    
    /**
     * 判断用户对resouce是否有访问的权限<br>
     * 
     * @param usrUID
     *            用户ID
     * @param resource
     *            资源路径
     * @param tenantId
     *            租户ID
     * @return true 有权限 false 无权限
     */
    public boolean check(String usrUID, Object resource, String tenantId) {
        // With Redis, a cached outcome answers at once; otherwise the search runs, and whichever
        // outcome it reaches is stored for cacheExpireTime minutes before returning.
        if (redisFactory != null) {
            // Key example: tenant t1, user u9, resource /a/b gives F4.ACL.t1.u9_/a/b; with a blank
            // tenant it is F4.ACL..u9_/a/b.
            Boolean ret = getResultCache().opsForValue()
                    .get(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_", String.valueOf(resource)));
            
            if (ret != null) {
                return ret;
            }
            
            String urk = getKey(KEY_PREFIX, tenantId, ".UR_", usrUID);
            
            String[] roleIds = (String[]) getObjCache().opsForValue().get(urk);
            
            // A missing role list is fetched from the provider and cached under the .UR_ key; set
            // and expire are separate calls, so the key has no expiry between them.
            if (roleIds == null) {
                roleIds = provider.getRoleUIDsByUser(usrUID, tenantId);
                getObjCache().opsForValue().set(urk, roleIds);
                getObjCache().expire(urk, cacheExpireTime, TimeUnit.MINUTES);
            }
            
            String[] resIds = null;
            String rrk = null;
            // Roles are tried in the order the provider gave them, and the search stops at the
            // first resource that matches, so on a hit the resource lists of later roles are
            // neither read nor cached.
            for (String roleID : roleIds) {
                rrk = getKey(KEY_PREFIX, tenantId, ".RR_", roleID);
                resIds = (String[]) getObjCache().opsForValue().get(rrk);
                if (resIds == null) {
                    resIds = provider.getResourceUIDsByRole(roleID, tenantId);
                    getObjCache().opsForValue().set(rrk, resIds);
                    getObjCache().expire(rrk, cacheExpireTime, TimeUnit.MINUTES);
                }
                
                for (String resId : resIds) {
                    // Goes through getResource, so each resource object is also cached under its
                    // own .RES_ key.
                    AclResource res = this.getResource(resId, tenantId);
                    
                    // The resource object decides the match; for a NoControlResource this is
                    // always true.
                    if (res != null && res.check(resource)) {
                        getResultCache().opsForValue()
                                .set(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_", resource.toString()), true);
                        getResultCache().expire(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_", resource.toString()),
                                cacheExpireTime, TimeUnit.MINUTES);
                        return true;
                    }
                }
            }
            
            // Reached only when no resource of any role matched; the false is cached too, so a
            // later grant is not seen until the key expires or cleanCachedAll removes it.
            getResultCache().opsForValue()
                    .set(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_", resource.toString()), false);
            getResultCache().expire(getKey(KEY_PREFIX, tenantId, "." + usrUID + "_", resource.toString()),
                    cacheExpireTime, TimeUnit.MINUTES);
        } else {
            // Same search without any cache: every call asks the provider for roles and for each
            // role's resources.
            String[] roleIds = provider.getRoleUIDsByUser(usrUID, tenantId);
            
            String[] resIds = null;
            for (String roleID : roleIds) {
                resIds = provider.getResourceUIDsByRole(roleID, tenantId);
                for (String resId : resIds) {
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
        // Cache-aside read: a miss asks the provider and stores its answer for cacheExpireTime
        // minutes.
        AclUser usr = null;
        
        if (redisFactory != null) {
            String key = getKey(KEY_PREFIX, tenantId, ".USR_", usrUID);
            usr = (AclUser) getObjCache().opsForValue().get(key);
            
            if (usr == null) {
                usr = provider.getUser(usrUID, tenantId);
                getObjCache().opsForValue().set(key, usr);
                getObjCache().expire(key, cacheExpireTime, TimeUnit.MINUTES);
            }
        } else {
            usr = provider.getUser(usrUID, tenantId);
        }
        return usr;
    }
    
    /**
     * 通过角色ID获取缓存的角色实例对象
     * 
     * @param roleUID
     *            角色ID
     * @param tenantId
     *            租户UID
     * @return AclRole 角色对象
     */
    public AclRole getRole(String roleUID, String tenantId) {
        // Same cache-aside read as getUser under a .ROL_ key; check never calls it.
        AclRole role = null;
        if (redisFactory != null) {
            String key = getKey(KEY_PREFIX, tenantId, ".ROL_", roleUID);
            role = (AclRole) getObjCache().opsForValue().get(key);
            if (role == null) {
                role = provider.getRole(roleUID, tenantId);
                getObjCache().opsForValue().set(key, role);
                getObjCache().expire(key, cacheExpireTime, TimeUnit.MINUTES);
            }
        } else {
            role = provider.getRole(roleUID, tenantId);
        }
        return role;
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
    public AclResource getResource(String resUID, String tenantId) {
        // Same cache-aside read under a .RES_ key; check calls it for every resource id it walks.
        AclResource res = null;
        if (redisFactory != null) {
            String key = getKey(KEY_PREFIX, tenantId, ".RES_", resUID);
            res = (AclResource) getObjCache().opsForValue().get(key);
            if (res == null) {
                res = provider.getResource(resUID, tenantId);
                getObjCache().opsForValue().set(key, res);
                getObjCache().expire(key, cacheExpireTime, TimeUnit.MINUTES);
            }
        } else {
            res = provider.getResource(resUID, tenantId);
        }
        return res;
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
        if (redisFactory != null) {
            // Removes only the user object and role list; cached check outcomes for this user stay
            // until they expire or cleanCachedAll runs.
            getObjCache().delete(getKey(KEY_PREFIX, tenantId, ".USR_", usrUID));
            getObjCache().delete(getKey(KEY_PREFIX, tenantId, ".UR_", usrUID));
            log.info("clean cached user by userId {} and the associated role by roleId {} success.",
                    getKey(KEY_PREFIX, tenantId, ".USR_", usrUID), getKey(KEY_PREFIX, tenantId, ".UR_", usrUID));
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
    public void cleanCachedRole(String roleUID, String tenantId) {
        // 清除角色数据以及缓存的资源列表
        if (redisFactory != null) {
            // Removes the role object and its resource-id list, so the next check reloads that
            // list from the provider; cached outcomes are untouched.
            getObjCache().delete(getKey(KEY_PREFIX, tenantId, ".ROL_", roleUID));
            getObjCache().delete(getKey(KEY_PREFIX, tenantId, ".RR_", roleUID));
            log.info("clean cached role by roleId {} and the associated resource by resId {} success.",
                    getKey(KEY_PREFIX, tenantId, ".ROL_", roleUID), getKey(KEY_PREFIX, tenantId, ".RR_", roleUID));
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
        if (redisFactory != null) {
            // Removes the resource object only; outcomes already cached from it remain.
            getObjCache().delete(getKey(KEY_PREFIX, tenantId, ".RES_", resUID));
            log.info("clean cached resource by resId {} success.", getKey(KEY_PREFIX, tenantId, ".RES_", resUID));
        }
    }
    
    /**
     * 清理所有缓存数据
     */
    public void cleanCachedAll() {
        if (redisFactory != null) {
            // The KEY_PREFIX pattern matches keys of every tenant and of the no-tenant form, so
            // this clears both outcomes and objects across all tenants.
            Set<String> keys1 = getResultCache().keys(KEY_PREFIX + "*");
            getResultCache().delete(keys1);
            Set<String> keys2 = getObjCache().keys(KEY_PREFIX + "*");
            getObjCache().delete(keys2);
            log.info("clean chached all success.");
        }
    }
    
    /**
     * 获取key，租户ID为空时不带租户
     */
    private String getKey(String gPrefix, String tenantId, String mark, String suffix) {
        // A null, empty or whitespace-only tenant drops the tenant part, e.g. prefix F4.ACL., mark
        // .RES_ and id 7 give F4.ACL..RES_7.
        if (tenantId == null || tenantId.trim().equals("")) {
            return gPrefix + mark + suffix;
        }
        return gPrefix + tenantId + mark + suffix;
    }
}
