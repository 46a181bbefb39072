package com.galnovex.f4.example;

import com.galnovex.f4.common.msg.TopicMsgHandler;

/**
 * Handles the messages of the queue f4.example.notes: logs the text and acknowledges it.
 */
public class ExampleMsgHandler extends TopicMsgHandler {

	private Exception exception;

	@Override
	public int process() {
		try {
			log.info("ExampleMsgHandler got [{}] as message {}", getMsgObj(String.class),
					getMsg().getMessageProperties().getMessageId());
			return 1;
		} catch (Exception e) {
			exception = e;
			return -1;
		}
	}

	@Override
	public Exception getException() {
		return exception;
	}
}
