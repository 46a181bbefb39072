/*
 * Base class for reduce steps; doReduce counts every call, including the intermediate reductions
 * pushData makes, and then delegates to reduce.
 */
package com.galnovex.f4.common.mapreduce;

import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * map-reduce reduce 转换
 *
 */
public abstract class Reducer<K, V> {

	protected AtomicLong ct = new AtomicLong(0);

	protected final V doReduce(K key, List<V> val) throws Exception {
		ct.incrementAndGet();

		return reduce(key, val);
	}

	public abstract V reduce(K key, List<V> val) throws Exception;

}
