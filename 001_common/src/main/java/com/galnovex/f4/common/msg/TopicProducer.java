/*
 * Sends objects to named topic exchanges with a routing key, returning the message id used.
 */
package com.galnovex.f4.common.msg;

import java.util.Set;

public interface TopicProducer {
	
	public Set<String> getTopics();
	
	public String sendMsg(String topic, String routingKey, Object msg) throws Exception;
	
	public String sendMsg(String topic, String routingKey, String id, Object msg) throws Exception;

}
