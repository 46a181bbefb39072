/*
 * Keeps one process-wide registry of running job metadata keyed by string. The registry is created
 * eagerly in a static block, so getInstance always returns the same object. Every access is
 * synchronized on that instance, so no caller sees a half-updated map.
 */
package com.galnovex.f4.schedule.task.threads.mng;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadManager {
	
	private static final Logger log = LoggerFactory.getLogger("ThreadManager");
	
	/**
	 * Insertion-ordered; putting an existing key replaces its value but keeps the original
	 * position.
	 */
	private LinkedHashMap<String, JobThreadMeta> executingThreads;
	
	private static final ThreadManager thMng;
	
	static{
		thMng = new ThreadManager();
	}
	
	private ThreadManager() {
		executingThreads = new LinkedHashMap<String, JobThreadMeta>();
	}
	
	public static final ThreadManager getInstance(){
		return thMng;
	}

	public synchronized void register(String key,
			JobThreadMeta jtMeta) {
		executingThreads.put(key, jtMeta);
	}
	
	/**
	 * Returns the removed meta, or null when the key was never registered.
	 */
	public synchronized JobThreadMeta delete(String key){
		return executingThreads.remove(key);
	}

	/**
	 * A copy, so callers iterate it while jobs register and delete.
	 */
	public synchronized HashMap<String, JobThreadMeta> getExecutingThreads() {
		// The copy is itself a LinkedHashMap, so it keeps registration order.
		return new LinkedHashMap<String, JobThreadMeta>(executingThreads);
	}
	
	public synchronized int getSize(){
		return executingThreads.size();
	}
}
