/*
 * Guards a scheduled task so that only one node runs it at a time, using a field in one Redis hash
 * whose value is "state@millis". The Redisson client is used when present; otherwise a
 * RedisTemplate is built from the connection factory, and if neither exists lock returns false and
 * unlock does nothing. lock reads the field, then claims it with an atomic put-if-absent, or with
 * a compare-and-replace when isLock finds it free or stale. unlock overwrites an existing field
 * with state 0. Each of these writes resets a 24-hour expiry on the whole hash, which all tasks
 * share.
 */
package com.galnovex.f4.schedule.task.locks;

import com.galnovex.f4.schedule.ITaskLock;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.script.DefaultRedisScript;
import org.springframework.data.redis.core.script.RedisScript;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

/**
 * @Description 单例调度控制
 */
public class TaskLockByRedis implements ITaskLock {
  private static final Logger log = LoggerFactory.getLogger("TaskLockByRedis");

  /**
   * A single hash holds every task's field, so the 24-hour expiry set on each lock or unlock
   * applies to all of them at once.
   */
  private final static String REDIS_TASK_LOCK_KEY = "sch:tasklock";

  /**
   * Sets field ARGV[1] to ARGV[3] only while it still holds ARGV[2]; true when it did.
   */
  private final static RedisScript<Boolean> REPLACE_SCRIPT = new DefaultRedisScript<Boolean>(
      "if redis.call('hget', KEYS[1], ARGV[1]) == ARGV[2] then redis.call('hset', KEYS[1], ARGV[1], ARGV[3]) return 1 end return 0",
      Boolean.class);

  private String resId = null;

  /**
   * Milliseconds added to the start time stored in a held value to decide whether it is stale.
   */
  private long expiry = 0;

  private String tenantId = null;

  private RedissonClient redissonClient;

  private RedisConnectionFactory redisFactory;

  /**
   * Created on first use by getRedisTemplate and reused afterwards.
   */
  private RedisTemplate<String, Map<String, String>> redisTemplate;

  private SchConstant schConstant = null;

  public TaskLockByRedis(ApplicationContext appCtx, String resId, long expiry, String tenantId) {
    this.resId = resId;
    this.expiry = expiry;
    this.tenantId = tenantId;
    // Both clients come from the scheduleService bean; whichever is non-null picks the branch in
    // lock and unlock, with Redisson checked first.
    this.redissonClient = ((ScheduleServiceImpl) appCtx.getBean("scheduleService")).getRedissonClient();
    this.redisFactory = ((ScheduleServiceImpl) appCtx.getBean("scheduleService")).getRedisFactory();
    this.schConstant = (SchConstant) appCtx.getBean("schConstant");
  }

  /**
   * 锁定
   */
  @Override
  public boolean lock() throws Exception {
    try { 
      boolean flag = false;
      if(redissonClient != null) {
        String fKey = resId;
         // In multi-tenant mode each tenant gets its own field, e.g. resId "job1" with tenant "t1"
         // becomes "job1@t1".
         if (schConstant.isMultiTenant()) {
           fKey = fKey + "@" + tenantId;
         }        
         // The value read here is the expected value passed to replace, so a change by another
         // node after this read makes the replace fail.
         Object lockState = redissonClient.getMap(REDIS_TASK_LOCK_KEY).get(fKey);
         RMap<String,String> rMap=redissonClient.getMap(REDIS_TASK_LOCK_KEY);
         // Held state 1 plus the claim time in milliseconds, which isLock later parses as the
         // start time.
         String lockVal = "1@"+System.currentTimeMillis();
         // The lock is taken when the field is absent, or when isLock reports it free or older
         // than expiry. The write succeeds only while the field still holds what was read
         // (HSETNX, or replace of the old value), so of two nodes only one takes it.
         if (lockState == null ? rMap.fastPutIfAbsent(fKey, lockVal)
             : !isLock(lockState) && rMap.replace(fKey, (String) lockState, lockVal))
         {
           // Runs only after a successful claim; a failed attempt leaves the hash expiry
           // unchanged.
           rMap.expire(24, TimeUnit.HOURS);
           flag = true;
           log.info("add singleton lock@{} success.",resId);
         }
      }else if(redisFactory != null) {
        redisTemplate = getRedisTemplate();
        String fKey = resId;
        if (schConstant.isMultiTenant()) {
          fKey = fKey + "@" + tenantId;
        }
        Object lockState = redisTemplate.opsForHash().get(REDIS_TASK_LOCK_KEY, fKey);
        String lockVal = "1@"+System.currentTimeMillis();
        // putIfAbsent maps to HSETNX. The script arguments go through the hash value serializer,
        // so they are compared as the same raw bytes that are stored.
        if (lockState == null ? redisTemplate.opsForHash().putIfAbsent(REDIS_TASK_LOCK_KEY, fKey, lockVal)
            : !isLock(lockState) && redisTemplate.execute(REPLACE_SCRIPT, redisTemplate.getHashValueSerializer(), null,
                Collections.singletonList(REDIS_TASK_LOCK_KEY), fKey, lockState, lockVal))
        {
          redisTemplate.expire(REDIS_TASK_LOCK_KEY, 24, TimeUnit.HOURS);
          flag = true;
          log.info("add singleton lock@{} success.",resId);
        
        }
      }
      // False when no client is configured, when the lock is still held within expiry, or when
      // another node won the write.
      return flag;
    }catch(Throwable t) {
      throw new Exception(new StringBuilder("lock error,cause:").append(t.getMessage()).toString(), t);
    }
  }

  /**
   * 释放锁
   */
  @Override
  public void unlock() throws Exception {
    try{
      if(redissonClient != null) {
         String fKey = resId;
          if (schConstant.isMultiTenant()) {
            fKey = fKey + "@" + tenantId;
          }         
          // Any value with state 0 reads as free in isLock whatever follows the "@", so the next
          // lock can replace it.
          if (redissonClient.getMap(REDIS_TASK_LOCK_KEY).containsKey(fKey)) {
            RMap<String,String> rMap=redissonClient.getMap(REDIS_TASK_LOCK_KEY);
            rMap.put(fKey, "0@"+System.nanoTime());
            rMap.expire(24, TimeUnit.HOURS);
          }
          // Logged whether or not the field existed.
          log.info("unlock singleton lock@{} success.",resId);
      }else if(redisFactory != null) {
        redisTemplate = getRedisTemplate();
        String fKey = resId;
        if (schConstant.isMultiTenant()) {
          fKey = fKey + "@" + tenantId;
        }
        // Same release as the Redisson branch, done through the hash operations of the template.
        if (redisTemplate.opsForHash().hasKey(REDIS_TASK_LOCK_KEY, fKey)) {
          redisTemplate.opsForHash().put(REDIS_TASK_LOCK_KEY, fKey, "0@"+System.nanoTime());
          redisTemplate.expire(REDIS_TASK_LOCK_KEY, 24, TimeUnit.HOURS);
        }
        log.info("unlock singleton lock@{} success.",resId);
      
      }
    }catch(Throwable t) {
      throw new Exception(new StringBuilder("unlock error,cause:").append(t.getMessage()).toString(), t);
    }
  }
  
  /**
   * 判断是否被锁
   * @param lockState 锁状态
   */
  private boolean isLock(Object lockState) {
    boolean flag = false;
    // Expects "state@number"; a value without that shape throws here, and lock wraps the error.
    String[] strs=((String)lockState).split("@");
    int state=Integer.parseInt(strs[0]);
    long begin=Long.parseLong(strs[1]);
    // 状态为锁定
    if(state == 1) {
      long cur=System.currentTimeMillis();
      flag= cur <= begin+expiry ? true : false;
      log.info("curTime is {},lock beginTime is {}, expiry is{}.begin+expiry is {}.",cur,begin,expiry,begin+expiry);
    }
    log.info("isLock {} .",flag);
    return flag;
  }

  private RedisTemplate<String, Map<String, String>> getRedisTemplate() {
    if (redisTemplate == null) {
      redisTemplate = new RedisTemplate<String, Map<String, String>>();
      redisTemplate.setConnectionFactory(redisFactory);
      redisTemplate.afterPropertiesSet();
      // The key, hash-key and hash-value serializers all encode a String with the platform default
      // charset, and turn null bytes back into null.
      redisTemplate.setKeySerializer(new RedisSerializer<String>() {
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
      redisTemplate.setHashKeySerializer(new RedisSerializer<String>() {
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

      redisTemplate.setHashValueSerializer(new RedisSerializer<String>() {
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
    }
    return redisTemplate;
  }
  
 
}
