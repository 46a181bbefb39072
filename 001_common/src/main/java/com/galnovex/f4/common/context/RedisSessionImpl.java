/*
 * Stores session attributes in a Redisson map named by a key prefix plus a user id taken from a
 * verified JWT, so every request carrying the same user's token sees the same attributes. The
 * constructor reads its settings from params, resolves the user id, refreshes the map's expiry and
 * writes a marker entry for a new session. Writes go through a per-user fair lock, while reads go
 * straight to the map. With no token the id is null, and getAttribute and setAttribute do nothing.
 */
package com.galnovex.f4.common.context;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.redisson.api.RLock;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RedisSessionImpl implements SessionWrapper {

    private static Logger log = LoggerFactory.getLogger(RedisSessionImpl.class);
    protected String uidKey;
    protected String uid;

    protected Map params;
    protected RedissonClient redissonClient;
    protected String keyPrefix;
    protected long timeout;

    public RedisSessionImpl(HttpServletRequest request, Map params) throws Exception {
        super();
        this.params = params;
        this.redissonClient = (RedissonClient)params.get("redissonClient");
        this.keyPrefix = (String) params.get("redisKeyPrefix");
        // ctxTimeout is a string of seconds; a missing or non-numeric value makes the constructor
        // throw.
        this.timeout = Long.parseLong((String)params.get("ctxTimeout"));
        this.uidKey = (String) params.get("uniqueUserId");
        // A token that fails verification throws from getUId and so from this constructor.
        this.uid = getUId(request, params);
        if(uid == null)
            return;
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        // Sliding expiry: each construction pushes an existing session's expiry timeout seconds
        // forward.
        map.expire(timeout, TimeUnit.SECONDS);
        // The uid entry marks an initialised session; once present, the lock below is skipped.
        if(map.containsKey(uidKey))
            return;
        RLock lock = redissonClient.getFairLock("LOCK:" + keyPrefix + uid);
        try{
            // Waits up to 30 seconds for the lock and holds it at most 10 seconds before automatic
            // release; the key is checked again under the lock because another request for the
            // same user may have written it meanwhile.
            boolean res = lock.tryLock(30, 10, TimeUnit.SECONDS);
            if(res && !map.containsKey(uidKey))
                map.put(uidKey, uid);
            // a new session's map exists only from the put: the expire above did nothing to it
            map.expire(timeout, TimeUnit.SECONDS);
        }catch(Throwable t){
            // Lock and storage errors are logged and swallowed, so construction still succeeds.
            log.error(t.getMessage(), t);
        }finally{
            // The lease may have run out, so unlocking only while still held avoids an error for a
            // lock this thread no longer owns.
            if(lock != null && lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public String getId(){
        return uid;
    }

    public void setAttribute(String name,Object val){
        if(uid == null) return;
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        RLock lock = redissonClient.getFairLock("LOCK:" + keyPrefix + uid);
        try{
            // If the lock is not obtained within 30 seconds the write is skipped without an error.
            boolean res = lock.tryLock(30, 10, TimeUnit.SECONDS);
            if(res){
                if(val == null)
                    map.remove(name);
                else
                    map.put(name, val);
            }
        }catch(Throwable t){
            log.error(t.getMessage(), t);
        }finally{
            if(lock != null && lock.isHeldByCurrentThread())
                lock.unlock();
        }
    }

    public Object getAttribute(String name){
        if(uid == null) return null;
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        return map.get(name);
    }

    public Set<String> getAttributeNames(){
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        return map.keySet();
    }

    public void removeAttribute(String name) {
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        map.remove(name);
    }

    public void invalidate() {
        RMap<String, Object> map = redissonClient.getMap(keyPrefix + uid);
        // Invalidation sets a one-second expiry instead of deleting, so attributes stay readable
        // until it passes.
        map.expire(1, TimeUnit.SECONDS);
    }

    protected String getUId(HttpServletRequest request, Map params)  throws Exception {
        String jwtName = (String) params.get("jwtTokenName");
        // The token comes from the header named by jwtTokenName, else from a cookie of that name
        // (the last match wins), else from a request parameter.
        String jwt = request.getHeader(jwtName);
        if(jwt == null || jwt.trim().length() == 0){
            Cookie[] cookies = request.getCookies();
            if( cookies != null && cookies.length > 0){
                for(Cookie cookie:cookies){
                    if(jwtName.equals(cookie.getName()))
                        jwt = cookie.getValue();
                }
            }
        }
        if(jwt == null || jwt.trim().length() == 0)
            jwt = request.getParameter(jwtName);

        if(jwt != null && jwt.trim().length() > 0){
            // Verified with HMAC256 and jwtSecret; the user id is the claim named by uniqueUserId,
            // and an absent or blank claim yields null.
            DecodedJWT jwtObj = JWT.require(Algorithm.HMAC256((String)params.get("jwtSecret"))).build().verify(jwt);
            Claim claim = jwtObj.getClaim((String)params.get("uniqueUserId"));
            String uid = claim == null ? null : claim.asString();
            if(uid == null || uid.trim().length() == 0)
                return null;
            return uid;
        }

        return null;
    }

}
