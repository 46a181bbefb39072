/*
 * Dispatches each delivered message to the handler registered under its received routing key,
 * falling back to the one registered as "default", and acknowledges or rejects it from the
 * handler's result. A result of 1 or more acks it. 0 requeues it after sleeping retryInterval
 * seconds, and a failure on a redelivered message sends it to the dead letter queue. A negative
 * result, or no handler at all, rejects it without requeue, so the queue's dead letter settings
 * route it to its DLQ.
 */
package com.galnovex.f4.common.msg.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.Channel;
import com.galnovex.f4.common.msg.TopicMsgHandler;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.ChannelAwareMessageListener;

public class TopicMsgListener implements ChannelAwareMessageListener{
	
	private static Logger log = LoggerFactory.getLogger(TopicMsgListener.class);
	
	private TopicConsumerImpl topicConsumer;
	
	private Map<String, TopicMsgHandler> handlers;
	
	private ObjectMapper objectMapper;
	
	public TopicMsgListener(
			TopicConsumerImpl topicConsumer,
			Map<String, TopicMsgHandler> handlers, ObjectMapper objectMapper)
			throws Exception {
		super();
		this.topicConsumer = topicConsumer;
		this.handlers = handlers;
		this.objectMapper = objectMapper;
	}

	@Override
	public void onMessage(Message message, Channel channel) throws Exception {
		String id = message.getMessageProperties().getMessageId();
		String rk = message.getMessageProperties().getReceivedRoutingKey();
		boolean isRetry = message.getMessageProperties().isRedelivered();
		
		TopicMsgHandler tmh = null;
		
		if(handlers.containsKey(rk)){
			tmh = handlers.get(rk);
		} else {
			tmh = handlers.get("default");
		}
		
		if(tmh==null){
			log.error("can NOT found handler for msg : [{}]#[{}], move to dead letter queue!", rk, id);
			/*
			 * 退回消息，发送到相应的死信队列
			 */
			channel.basicReject(message.getMessageProperties().getDeliveryTag(), false);
		} else {
			long tag = message.getMessageProperties().getDeliveryTag();

			// exec clears the thread-local message when it ends, so setMsg and exec must both run
			// here on this listener thread.
			tmh.setMsg(message);
			tmh.setObjectMapper(objectMapper);
			
			int ret = tmh.exec();
			
			// 0 - fail, >=1 - ok, <0 - dead
			String tmp = null;
			
			if (ret>=1) {
				/*
				 * 处理完成，正常签收消息
				 */
				tmp = "Success";
				channel.basicAck(tag, false);
			} else {
				if(ret==0){
					if(isRetry) {
						/*
						 * 再次重试失败，退回消息，发送到相应的死信队列
						 */
						tmp = "Retry Failed and Move to DLQ";
						channel.basicReject(tag, false);
					} else {
						/*
						 * 处理失败，回退消息到原队列，等待下次重新处理
						 */
						tmp = "Failed and ReQueue";
						try {
							// This consumer thread waits here; with retryInterval 5 the message
							// goes back to the queue after 5 seconds.
							Thread.sleep(topicConsumer.getRetryInterval()*1000);
						} catch (Throwable t) {
						} finally {
							// In finally so the message is still requeued if the sleep is
							// interrupted.
							channel.basicReject(tag, true);
						}
					}
				} else {
					tmp = "Failed and Move to DLQ";
					channel.basicReject(tag, false);
				}
			}
			
			log.info("handler:[{}] process [{}]#[{}]{} ===> {}.", tmh.getClass().getSimpleName(), rk, id, isRetry?"#[retry]":"", tmp);
		}
	}
}
