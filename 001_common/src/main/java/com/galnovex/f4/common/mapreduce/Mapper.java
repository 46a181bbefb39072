/*
 * Base class for map steps: doMap counts each input record before calling map, and emit counts
 * each emitted pair before passing it on.
 */
package com.galnovex.f4.common.mapreduce;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * map-reduce map 转换
 *
 */
public abstract class Mapper<K, V> {

	protected AtomicLong mapCt = new AtomicLong(0);

	protected AtomicLong emitCt = new AtomicLong(0);

	protected MapReduce mapReduce = null;

	protected final void doMap(Map dt) throws Exception {
		mapCt.incrementAndGet();
		map(dt);
	}

	public abstract void map(Map dt) throws Exception;

	/**
	 * Called from worker threads; it needs mapReduce, which setMapper assigns.
	 */
	public final void emit(K key, V val) {
		emitCt.incrementAndGet();
		mapReduce.pushData(key, val);
	}

}
