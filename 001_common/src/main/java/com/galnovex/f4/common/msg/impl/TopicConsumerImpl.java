/*
 * Sets up RabbitMQ queues with dead lettering and starts a listener container that hands their
 * messages to TopicMsgListener. init declares one shared dead letter exchange, then for each
 * configured queue declares the queue, a matching ':DLQ' queue bound to that exchange by the
 * queue's name, and bindings from each listed topic exchange for each routing key. The container
 * consumes all queues with manual acknowledgement, starting with one consumer and growing up to
 * maxThreads; destroy stops it. The setters take effect only if called before init.
 */
package com.galnovex.f4.common.msg.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.f4.common.msg.TopicConsumer;
import com.galnovex.f4.common.msg.TopicMsgHandler;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.AcknowledgeMode;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.listener.SimpleMessageListenerContainer;

public class TopicConsumerImpl implements TopicConsumer{
	
	private static Logger log = LoggerFactory.getLogger(TopicConsumerImpl.class);
	
	private static final String DLE = "F4.MSG.DLX";
	
	private static final String DLQ = ":DLQ";
	
	private CachingConnectionFactory connectionFactory;
	
	private ObjectMapper objectMapper;
	
	/**
	 * Queue name to a map of exchange name to a semicolon-separated list of routing keys, e.g.
	 * {orders: {sales: "order.*; order.#"}}.
	 */
	private Map<String, Map<String, String>> queues;
	
	private int maxThreads = 5;
	
	/**
	 * 重试时间间隔，单位：秒
	 */
	private int retryInterval = 5;
	
	private Map<String, TopicMsgHandler> handlers;
	
	private SimpleMessageListenerContainer smlc;

	@Override
	public Map<String, Map<String, String>> getQueues() {
		return queues;
	}
	
	public void init() throws Exception {
		RabbitAdmin admin = new RabbitAdmin(connectionFactory);
		
		TopicExchange dle = new TopicExchange(DLE, true, false);
		
		admin.declareExchange(dle);
		log.info("declare dead letter exchange: [{}]", dle.getName());
		
		if(queues!=null&&queues.size()>0){
			for(Map.Entry<String, Map<String, String>> queue: queues.entrySet()){
				
				Map<String, Object> qargs = new HashMap<String, Object>();
				// A rejected message is dead-lettered with the queue's own name as routing key,
				// the same key its DLQ is bound with below, so each queue's failures land only in
				// its own DLQ.
				qargs.put("x-dead-letter-exchange", DLE);
				qargs.put("x-dead-letter-routing-key", queue.getKey());
				
				Queue q = new Queue(queue.getKey(), true, false, false, qargs);
				
				admin.declareQueue(q);
				
				// For queue "orders" this is "orders:DLQ".
				Queue dlq = new Queue(new StringBuilder(queue.getKey()).append(DLQ).toString(), true, false, false);
				
				admin.declareQueue(dlq);
				
				admin.declareBinding(
						BindingBuilder.bind(dlq).to(dle).with(queue.getKey()));
				
				log.info("declare queue:[{}] and dead letter queue:[{}]", q.getName(), dlq.getName());
				
				for(Map.Entry<String, String> ex:queue.getValue().entrySet()){
					// This object only supplies the exchange name for the binding; the exchange
					// itself is not declared here.
					TopicExchange topicExchange = new TopicExchange(ex.getKey(), true, false);
					
					String[] ks = ex.getValue().split(";");
					
					for(String k:ks){
						// Blank entries, as from a trailing ';', are skipped, and keys are
						// trimmed, so "a; b" binds "a" and "b".
						if(k!=null&&k.trim().length()>0){
							admin.declareBinding(
									BindingBuilder.bind(q).to(topicExchange).with(k.trim()));
							log.info("bind queue:[{}] to exchange:[{}] with route key:[{}]", q.getName(), topicExchange.getName(), k.trim());
						}
					}
				}
			}
			
			// The container exists only when queues were configured, which is why destroy checks
			// for null.
			smlc = new SimpleMessageListenerContainer(connectionFactory);
			smlc.setMaxConcurrentConsumers(this.maxThreads);
			smlc.setConcurrentConsumers(1);
			smlc.setQueueNames(queues.keySet().toArray(new String[]{}));
			// The listener gets this consumer so it reads retryInterval at delivery time.
			smlc.setMessageListener(new TopicMsgListener(this, handlers, objectMapper));
			/*
			 * 必须设定为手工回复消息处理结果
			 */
			smlc.setAcknowledgeMode(AcknowledgeMode.MANUAL);
			smlc.start();
			log.info("topic consumer started!");
		}
	}
	
	/**
	 * Topic consumer destroy method, used to shutdown.
	 * @throws Exception
	 */
	public void destroy() throws Exception{
		if(smlc!=null){
			smlc.stop();
		}
	}

	public CachingConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(CachingConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}

	public void setQueues(Map<String, Map<String, String>> queues) {
		this.queues = queues;
	}

	public int getMaxThreads() {
		return maxThreads;
	}

	public void setMaxThreads(int maxThreads) {
		this.maxThreads = maxThreads;
	}

	public Map<String, TopicMsgHandler> getHandlers() {
		return handlers;
	}

	public void setHandlers(Map<String, TopicMsgHandler> handlers) {
		this.handlers = handlers;
	}

	public int getRetryInterval() {
		return retryInterval;
	}

	public void setRetryInterval(int retryInterval) {
		// Values outside 1 to 60 seconds are ignored and the previous value is kept.
		if(retryInterval>=1&&retryInterval<=60)
			this.retryInterval = retryInterval;
	}
}
