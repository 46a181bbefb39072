/*
 * Base for message handlers: the listener puts the incoming message into a per-thread slot with
 * setMsg, then calls exec, which runs the subclass's process and clears the slot afterwards.
 * getMsg and getMsgObj read that slot, the latter decoding the body with the injected
 * ObjectMapper, so both only work during exec on the same thread. exec turns any thrown error into
 * -1.
 */
package com.galnovex.f4.common.msg;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public abstract class TopicMsgHandler implements ApplicationContextAware {
	
	protected final static Logger log = LoggerFactory.getLogger(TopicMsgHandler.class);

	protected ObjectMapper objectMapper;
	
	protected ApplicationContext appCtx;
	
	/**
	 * Kept per thread so one handler instance can serve several consumer threads at once.
	 */
	private ThreadLocal<Message> threadLocal = new ThreadLocal<Message>();
	
	public final void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.appCtx = applicationContext;
	}
	
	public final void setMsg(Message msg){
		threadLocal.set(msg);
	}
	
	public final void setObjectMapper(ObjectMapper objectMapper){
		this.objectMapper = objectMapper;
	}
	
	public final int exec(){
		try{
			return process();
		} catch (Throwable t) {
			log.error(t.getMessage(), t);
			// -1 makes the listener send the message to the dead letter queue instead of retrying
			// it.
			return -1;
		} finally {
			threadLocal.remove();
		}
	}
	
	protected <T> T getMsgObj(Class<T> clz) throws Exception{
		return objectMapper.readValue(threadLocal.get().getBody(), clz);
	}
	
	public Message getMsg(){
		return threadLocal.get();
	}
	
	public abstract int process();
	
	public abstract Exception getException();
}
