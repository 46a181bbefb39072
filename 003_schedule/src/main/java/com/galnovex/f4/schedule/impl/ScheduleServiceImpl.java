/*
 * Starts the scheduler's background work on a task node and holds what it builds. When task mode
 * is on, init sizes a scheduled thread pool by whether a Redis factory or Redisson client was set.
 * It then starts Quartz and schedules the agent, the health-check and, with Redis only, the
 * monitor task at fixed rates, keeping each handle in mvoMap under its task name. The Redis
 * setters have to run before init, or the monitor task and its extra thread are skipped. destory
 * stops Quartz, then the pool, then empties mvoMap.
 */
package com.galnovex.f4.schedule.impl;

import com.galnovex.f4.schedule.ISchMngService;
import com.galnovex.f4.schedule.IScheduleService;
import com.galnovex.f4.schedule.SchConstant;
import com.galnovex.f4.schedule.mng.SchMngServiceImpl;
import com.galnovex.f4.schedule.node.MonitorVO;
import com.galnovex.f4.schedule.node.NodeService;
import com.galnovex.f4.schedule.node.SchNodeBaseTask;
import com.galnovex.f4.schedule.node.SchNodeHealthCheckTask;
import com.galnovex.f4.schedule.node.SchNodeMonitorTask;
import com.galnovex.f4.schedule.node.SchNodeQtzAgentTask;
import com.galnovex.f4.schedule.task.QuartzService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.SerializationException;

public final class ScheduleServiceImpl implements IScheduleService {

	private final static Logger log = LoggerFactory.getLogger("ScheduleService");
	@Autowired
	private ApplicationContext appCtx;
	/**
	 * These five are assigned only in init's task-mode branch and stay null on other nodes; the
	 * monitor task is also left null without Redis.
	 */
	private SchNodeQtzAgentTask schNodeQtzAgentTask;
	private SchNodeHealthCheckTask schNodeHealthCheckTask;
	private SchNodeMonitorTask schNodeMonitorTask;
	private QuartzService quartzService;
	private NodeService nodeService;
	
	@Autowired
	private SchConstant schConstant;
	private ISchMngService schMngService;
	/**
	 * Supplied through setters rather than injection; init only tests them for null, to size the
	 * pool and to decide on the monitor task.
	 */
	private RedissonClient redissonClient;
	private RedisConnectionFactory redisFactory;
	/**
	 * Created on first use by their getters from redisFactory; null while no factory is set.
	 */
	private RedisTemplate<String, Map<String, Long>> taskMonitorTemplate;
	private RedisTemplate<String, Map<String, Long>> misfiredTemplate;
	private ConcurrentHashMap<String, MonitorVO> mvoMap;
	private ScheduledExecutorService executorService;
	
	/**
	 * Every Throwable is logged and swallowed, so a failed step leaves the later fields unset
	 * instead of failing startup; e.g. if quartzService.init throws, no base task is scheduled and
	 * schMngService stays null.
	 */
	public void init() {
		
		try {
			
			log.info(schConstant.printConf());
			// 只有task节点开启，才会启动相关基础task
			if(schConstant.isTaskOn()) {
				
				mvoMap = new ConcurrentHashMap<>();
				// One pool thread per base task: three when either Redis source is set (agent,
				// health check, monitor), otherwise two.
				if(redissonClient != null || redisFactory != null) {
					this.executorService = Executors.newScheduledThreadPool(3);
				}else {
					this.executorService = Executors.newScheduledThreadPool(2);
				}
				this.nodeService = new NodeService(appCtx);
				this.quartzService = new QuartzService(appCtx);
				quartzService.init();
				
				this.schNodeQtzAgentTask = new SchNodeQtzAgentTask(appCtx);
				this.schNodeHealthCheckTask = new SchNodeHealthCheckTask(appCtx);
				// quartz-agent 的延迟为 15秒，而其他基础服务的initial delay为0秒或5秒
				// Entries are keyed by task name, so a duplicate name would replace the earlier
				// entry and lose its future.
				mvoMap.put(this.schNodeQtzAgentTask.getTaskName(),
						this.addTask(this.executorService, this.schNodeQtzAgentTask, 15, schConstant.getQtzAgentTaskInterval()));
				
				mvoMap.put(this.schNodeHealthCheckTask.getTaskName(), 
						this.addTask(this.executorService, this.schNodeHealthCheckTask, 0, schConstant.getHealthCheckTaskInterval()));
				
				// 节点监控服务，仅在配置了redis或redisson时启动
				if(redissonClient != null || redisFactory != null) {
					this.schNodeMonitorTask = new SchNodeMonitorTask(appCtx);
					// Its period is the fixed SCH_MONITOR_TASK_INTERVAL, while the other two
					// periods come from configuration.
					mvoMap.put(this.schNodeMonitorTask.getTaskName(), 
							this.addTask(this.executorService, this.schNodeMonitorTask, 5, SchConstant.SCH_MONITOR_TASK_INTERVAL));
				}
			}
			
			// step last，初始化成功
			this.schMngService = new SchMngServiceImpl(appCtx);
			// Reached only if all steps above succeeded; schMngService is built even with task
			// mode off, where getQuartzService and getNodeService return null.
			log.info("f4 schedule init success.");
		}catch(Throwable t) {
			log.error("f4 schedule init error.", t);
		}
	}
	
	public QuartzService getQuartzService() {
		return quartzService;
	}
	
	public NodeService getNodeService() {
		return nodeService;
	}

	public RedisConnectionFactory getRedisFactory() {
		return redisFactory;
	}
	public void setRedisFactory(RedisConnectionFactory redisFactory) {
		this.redisFactory = redisFactory;
	}
	public RedissonClient getRedissonClient() {
		return redissonClient;
	}
	public void setRedissonClient(RedissonClient redissonClient) {
		this.redissonClient = redissonClient;
	}

	/**
	 * Builds the template once, on the first call that finds a factory set, and returns null
	 * without one. Keys and hash keys are written as the string's default-charset bytes and hash
	 * values as decimal text, so 42L is stored as the characters 4 and 2 and read back with
	 * Long.parseLong.
	 */
	public RedisTemplate<String, Map<String, Long>> getTaskMonitorTemplate() {
		
		if (redisFactory != null && taskMonitorTemplate == null) {
			taskMonitorTemplate = new RedisTemplate<>();
			taskMonitorTemplate.setConnectionFactory(redisFactory);
			taskMonitorTemplate.afterPropertiesSet();
			// 设置key的序列化器
			taskMonitorTemplate.setKeySerializer(new RedisSerializer<String>() {
				@Override
				public byte[] serialize(String t) throws SerializationException {
					return t.getBytes();
				}
	
				@Override
				public String deserialize(byte[] bytes) throws SerializationException {
					return new String(bytes);
				}
			});
			
			taskMonitorTemplate.setHashKeySerializer(new RedisSerializer<String>() {
				@Override
				public byte[] serialize(String t) throws SerializationException {
					return t.getBytes();
				}
	
				@Override
				public String deserialize(byte[] bytes) throws SerializationException {
					return new String(bytes);
				}
			});
			
			taskMonitorTemplate.setHashValueSerializer(new RedisSerializer<Long>() {
				@Override
				public byte[] serialize(Long t) throws SerializationException {
					return t.toString().getBytes();
				}
	
				@Override
				public Long deserialize(byte[] bytes) throws SerializationException {
					return Long.parseLong(new String(bytes));
				}
			});
		}
		return taskMonitorTemplate;
	}

	/**
	 * Same lazy build as getTaskMonitorTemplate, except its deserializers accept null: a missing
	 * key or hash key reads as null, a missing hash value as 0.
	 */
	public RedisTemplate<String, Map<String, Long>> getMisfiredTemplate() {
		
		if(redisFactory != null && misfiredTemplate == null) {
			misfiredTemplate = new RedisTemplate<>();
			misfiredTemplate.setConnectionFactory(redisFactory);
			misfiredTemplate.afterPropertiesSet();
			// 设置key的序列化器
			misfiredTemplate.setKeySerializer(new RedisSerializer<String>() {
				@Override
				public byte[] serialize(String t) throws SerializationException {
					return t.getBytes();
				}
	
				@Override
				public String deserialize(byte[] bytes) throws SerializationException {
					if(bytes == null){
					    return null;
					}else{
					    return new String(bytes);
					}
				}
			});
			
			misfiredTemplate.setHashKeySerializer(new RedisSerializer<String>() {
				@Override
				public byte[] serialize(String t) throws SerializationException {
					return t.getBytes();
				}
	
				@Override
				public String deserialize(byte[] bytes) throws SerializationException {
					if(bytes == null){
					    return null;
					}else{
					    return new String(bytes);
					}
			    }
			});
			
			misfiredTemplate.setHashValueSerializer(new RedisSerializer<Long>() {
				@Override
				public byte[] serialize(Long t) throws SerializationException {
					return t.toString().getBytes();
				}
	
				@Override
				public Long deserialize(byte[] bytes) throws SerializationException {
					if(bytes == null){
					    return 0l;
					}else{
					    return Long.parseLong(new String(bytes));
					}
				}
			});
		}
		
		return misfiredTemplate;
	}

	public ISchMngService getSchMngService() {
		return schMngService;
	}

	/**
	 * Replaces the instance init built; a later init call overwrites this one again.
	 */
	public void setSchMngService(ISchMngService schMngService) {
		this.schMngService = schMngService;
	}

	public ConcurrentHashMap<String, MonitorVO> getMvoMap() {
		return mvoMap;
	}
	
	public ScheduledExecutorService getScheduledExecutorService() {
		return executorService;
	}

	/**
	 * Schedules task at a fixed rate, delay and period in seconds, and records the future with its
	 * timing; e.g. the agent task with delay 15 first runs 15 s after init, then every
	 * getQtzAgentTaskInterval seconds. At a fixed rate a run that overruns its period pushes back
	 * the next one instead of overlapping it, and a run that throws cancels all later runs.
	 */
	public MonitorVO addTask(ScheduledExecutorService executorService, SchNodeBaseTask task, long delay, long period) {
		MonitorVO mvo = new MonitorVO();
		mvo.setFuture(executorService.scheduleAtFixedRate(task, delay, period, TimeUnit.SECONDS));
		mvo.setStartTime(System.currentTimeMillis());
		mvo.setInitialDelay(delay);
		mvo.setPeriod(period);
		mvo.setTask(task);
		return mvo;
	}

	/**
	 * Does nothing unless task mode is on, matching init. The inner finally shuts the pool even
	 * when Quartz teardown throws, the outer catch only logs, and the outer finally always clears
	 * mvoMap; if init failed before these fields were set, the NullPointerException lands in that
	 * catch too. shutdown cancels further periodic runs but does not wait for one in progress.
	 */
	@Override
	public void destory() {
		if (schConstant.isTaskOn()) {
			try {
				try {
					this.quartzService.destory();
				} finally {
					this.executorService.shutdown();
				}
			} catch (Throwable t) {
				log.error("schedule service destory error,cause:" + t.getMessage(), t);
			} finally {
				if (this.mvoMap != null && !this.mvoMap.isEmpty()) {
					this.mvoMap.clear();
				}
			}
		}
	}
	
	@Override
	public ISchMngService getMngService() {
		return this.schMngService;
	}

	/**
	 * Returns the same live map as getMvoMap, so callers see it emptied by destory.
	 */
	@Override
	public Map<String, MonitorVO> getBaseTaskState() {
		return mvoMap;
	}

}
