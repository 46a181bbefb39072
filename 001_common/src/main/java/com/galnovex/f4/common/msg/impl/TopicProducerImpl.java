/*
 * Publishes objects as JSON to topic exchanges. init declares, for each configured topic, an
 * exchange of that name and a durable default queue "<topic>:DQ" bound with "#". Every message
 * sent to the topic is therefore also kept there until it expires after msgTTL days. init then
 * builds a RabbitTemplate with a Jackson converter on the shared ObjectMapper, and it must run
 * before sendMsg. sendMsg checks that the topic is configured and that a routing key and message
 * are present, sends, stamps the message id and logs the outcome.
 */
package com.galnovex.f4.common.msg.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galnovex.f4.common.msg.TopicProducer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessagePostProcessor;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;

public class TopicProducerImpl implements TopicProducer{
	
	private static Logger log = LoggerFactory.getLogger(TopicProducerImpl.class);
	
	private CachingConnectionFactory connectionFactory;
	
	private ObjectMapper objectMapper;
	
	private Set<String> topics;
	
	private RabbitTemplate rabbitTemplate;
	
	/**
	 * In days; 30 gives 30*24*60*60*1000 = 2,592,000,000 ms, beyond int range.
	 */
	private int msgTTL = 30;
	
	public void init() throws Exception{
		
		RabbitAdmin admin = new RabbitAdmin(connectionFactory);
		
		if(topics!=null&&topics.size()>0){
			for(String topic:topics){
				/*
				 * Init default queue, messages expire after msgTTL days
				 */
				Map<String, Object> qargs = new HashMap<String, Object>();
				// The leading 1l makes the whole product long, so it does not overflow int.
				qargs.put("x-message-ttl", 1l*this.msgTTL*24*60*60*1000);
				/*
				 * default queue named after the topic
				 */
				Queue q = new Queue(topic+":DQ", true, false, false, qargs);
				
				admin.declareQueue(q);
				
				/*
				 * Declare topic exchange
				 */
				TopicExchange ex = new TopicExchange(topic);
				admin.declareExchange(ex);
				
				/*
				 * Bind the exchange to default queue
				 */
				admin.declareBinding(
						BindingBuilder.bind(q).to(ex).with("#"));
				
				log.info("declare exchange: [{}], bind default queue: [{}]", ex.getName(), q.getName());
			}
		}
		
		Jackson2JsonMessageConverter jjmc = new Jackson2JsonMessageConverter(objectMapper);
		rabbitTemplate = new RabbitTemplate(connectionFactory);
		rabbitTemplate.setMessageConverter(jjmc);
	}

	@Override
	public Set<String> getTopics() {
		return topics;
	}
	
	@Override
	public String sendMsg(String topic, String routingKey, String msgId, Object msg) throws Exception {
		boolean flag = true;
		try {
			// A topic that was not configured is refused before any broker call; topics must be
			// set before sending.
			if(!topics.contains(topic)){
				throw new Exception("invalid parameter: topic=" + topic);
			}
			
			if(routingKey==null||routingKey.trim().length()==0){
				throw new Exception("invalid parameter: routingKey=" + routingKey);
			}
			
			if(msg==null){
				throw new Exception("invalid parameter: msg=" + msg);
			}
			
			// The anonymous post-processor receives msgId through param and sets it as the AMQP
			// message id, which the consumer later logs.
			rabbitTemplate.convertAndSend(topic, routingKey, msg, new MessagePostProcessor(){
				
				private String id;
				
				public MessagePostProcessor param(String id){
					this.id = id;
					return this;
				}
				
				@Override
				public Message postProcessMessage(Message message)
						throws AmqpException {
					message.getMessageProperties().setMessageId(this.id);
					
					return message;
				}
				
			}.param(msgId));
			
			return msgId;
		} catch (Exception e) {
			flag = false;
			log.error(e.getMessage(),e);
			throw e;
		} catch (Throwable t) {
			// Errors that are not Exceptions are wrapped so they fit the throws clause; both catch
			// branches log first.
			flag = false;
			log.error(t.getMessage(),t);
			throw new Exception(t);
		} finally {
			// Runs on success and failure; flag turns false only in the catch branches.
			log.info("send msg:[{}] to [ex={}, rk={}] {}!", msgId, topic, routingKey, flag?"success":"fail");
		}
	}
	
	@Override
	public String sendMsg(String topic, String routingKey, Object msg) throws Exception {
		// A random UUID becomes the message id and is returned to the caller.
		return sendMsg(topic, routingKey, UUID.randomUUID().toString(), msg);
	}

	public CachingConnectionFactory getConnectionFactory() {
		return connectionFactory;
	}

	public void setConnectionFactory(CachingConnectionFactory connectionFactory) {
		this.connectionFactory = connectionFactory;
	}

	public void setTopics(Set<String> topics) {
		this.topics = topics;
	}

	public ObjectMapper getObjectMapper() {
		return objectMapper;
	}

	public void setObjectMapper(ObjectMapper objectMapper) {
		this.objectMapper = objectMapper;
	}
	
}
