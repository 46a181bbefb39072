/*
 * Each run adds the current value of Task.getCounter() into a per-node Redis hash whose field is
 * the current minute, so runs within the same minute add into one field. The Redisson client from
 * the schedule service is preferred. Only when it is null does the task fall back to the Spring
 * Redis connection factory and the task-monitor template. When both are absent the run writes
 * nothing. The node id and the hash key are computed on the first run that reaches Redis and
 * reused afterwards.
 */
package com.galnovex.f4.schedule.node;

import com.galnovex.f4.common.balancer.utils.NodeUtil;
import com.galnovex.f4.schedule.impl.ScheduleServiceImpl;
import com.galnovex.f4.schedule.task.Task;
import com.galnovex.f4.schedule.utils.DateTimeUtil;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;
import org.redisson.api.RMap;
import org.redisson.api.RedissonClient;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;

/**
 * 监控任务
 */
@Slf4j(topic = "SchTaskMonitorTask")
public class SchNodeMonitorTask extends SchNodeBaseTask {
    private static final String taskName = "SchNodeMonitorTask";
    private RedisConnectionFactory redisFactory;
    private RedisTemplate<String, Map<String, Long>> redisTemplate;
    private String nodeId;
    /**
     * Built once as "sch:concurrency@" plus the node id, then kept for the lifetime of this
     * instance.
     */
    private String REDIS_NODE_KEY = null;
    private ScheduleServiceImpl scheduleService;

    public SchNodeMonitorTask(ApplicationContext appCtx) {
        this.scheduleService = (ScheduleServiceImpl) appCtx.getBean("scheduleService");
    }

    @Override
    public String getTaskName() {
        return taskName;
    }

    @Override
    public void execute() {
        // Any Throwable, including Errors, is logged and swallowed, so no failure propagates to
        // the caller of execute.
        try {
            syncMonitorData();
        } catch (Throwable t) {
            log.error("monitor task exec error.{}", t.getMessage(), t);
        }
    }

    private void syncMonitorData() throws Exception {
        //先判断是否使用redisson缓存
        RedissonClient redissonClient = this.scheduleService.getRedissonClient();
        if (redissonClient != null) {
            if (this.nodeId == null) {
                this.nodeId = NodeUtil.getNodeId();
            }
            if (REDIS_NODE_KEY == null) {
                REDIS_NODE_KEY = new StringBuilder("sch:concurrency@").append(this.nodeId).toString();
            }
            // Minute granularity: calls at 10:15:05 and 10:15:40 both hit the field ending
            // "10:15", so their counter values are summed.
            String curMinStr = DateTimeUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
            RMap<String, Long> rMap = redissonClient.getMap(REDIS_NODE_KEY);
            rMap.addAndGet(curMinStr, Task.getCounter());
            // The expiry is reset on every write, so the whole hash lives until 24 hours after the
            // last run that wrote to it.
            rMap.expire(24, TimeUnit.HOURS);
            log.info("MonitorData::::{}@{}", Task.getCounter(), DateTimeUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        } else {
            // Fallback path, taken only when no Redisson client is configured; the factory is
            // re-read on every run.
            this.redisFactory = this.scheduleService.getRedisFactory();
            if (this.redisFactory != null) {
                if (this.nodeId == null) {
                    this.nodeId = NodeUtil.getNodeId();
                }
                if (REDIS_NODE_KEY == null) {
                    REDIS_NODE_KEY = new StringBuilder("sch:concurrency@").append(this.nodeId).toString();
                }
                String curMinStr = DateTimeUtil.formatDate(System.currentTimeMillis(), "yyyy-MM-dd HH:mm");
                this.redisTemplate = this.scheduleService.getTaskMonitorTemplate();
                redisTemplate.opsForHash().increment(REDIS_NODE_KEY, curMinStr, Task.getCounter());
                //设置失效时间
                redisTemplate.expire(REDIS_NODE_KEY, 24, TimeUnit.HOURS);
                log.info("MonitorData::::{}@{}", Task.getCounter(), DateTimeUtil.formatDate(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            }
        }

    }
}
