/*
 * Lists the subscribed queues, each mapped to exchanges and routing keys.
 */
package com.galnovex.f4.common.msg;

import java.util.Map;

public interface TopicConsumer {
	
	/**
	 * subscribe queues.
	 * @return
	 */
	public Map<String, Map<String, String>> getQueues();
}
