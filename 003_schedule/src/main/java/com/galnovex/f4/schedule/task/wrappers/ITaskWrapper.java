package com.galnovex.f4.schedule.task.wrappers;

/**
 * 任务Wrapper，用于拓展、覆盖任务(Task)实现逻辑
 *
 */
public interface ITaskWrapper {
	
	/**
	 * 任务包装器逻辑
	 */
	public abstract void wrapper(final Class<? extends Object> task) throws Exception;

}
