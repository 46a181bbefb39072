/*
 * Runs an in-process map-reduce. execute submits one Worker per DataInput to a thread pool; each
 * worker passes records to the Mapper, whose emit calls pushData to group values by key in xmap.
 * pushData reduces a key's list each time it reaches ten values, so a reducer must accept its own
 * output mixed with raw values. When every task has finished, an error is recorded or the timeout
 * passes, execute stops the pool, reduces each key once more into result and clears xmap. execute
 * never clears result or errors, so they accumulate across calls.
 */
package com.galnovex.f4.common.mapreduce;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

public class MapReduce<K, V> {

	private static Logger log = LoggerFactory.getLogger("com.galnovex.f4.common.mapreduce");
	private int maxWorkerSize = 10;
	private int timeout = 60;
	/**
	 * Caps the number of distinct keys held in xmap, not the number of values.
	 */
	private int maxResultSize = 100000;
	private Mapper<K, V> mapper;
	private Reducer<K, V> reducer;
	private List<DataInput> dataInputs;
	private long timeMills = 0;
	private ScheduledThreadPoolExecutor executor;
	private Map<K, List<V>> xmap = Collections.synchronizedMap(new HashMap<K, List<V>>());
	private Map<K, V> result = new HashMap<K, V>();
	private List<Throwable> errors = Collections.synchronizedList(new ArrayList<Throwable>());

	/**
	 * Blocks the caller, polling every 10 ms, until the run ends; the mapper, reducer and inputs
	 * must be set beforehand.
	 */
	public final void execute(boolean sync) throws Exception {
		log.info("=====>> {}@{} [maxWorkerSize:{}, timeout:{}s, maxResultSize:{}] begin.",
				getClass().getSimpleName(), Integer.toHexString(hashCode()), maxWorkerSize, timeout, maxResultSize);
		long st = System.currentTimeMillis();
		try {
			// A new pool is built on each call and shut down before the method returns.
			executor = new ScheduledThreadPoolExecutor(maxWorkerSize);
			executor.setKeepAliveTime(5, TimeUnit.SECONDS);
			executor.setThreadFactory(new ThreadFactory() {
				private int ct = 0;

				public Thread newThread(Runnable runnable) {
					return new Thread(runnable, "F4-" + MapReduce.class.getSimpleName() + "@"
							+ Integer.toHexString(MapReduce.this.hashCode()) + "-" + (ct++));
				}
			});

			for (DataInput di : dataInputs) {
				executor.submit(new Worker(this, mapper, di));
			}

		} catch (Throwable t) {
			errors.add(t);
			log.error(t.getMessage(), t);
		}

		while (true) {
			try {
				Thread.currentThread().sleep(10);
			} catch (Throwable t) {
			}
			// The timeout is in seconds; with 60 the loop gives up once more than 60000 ms have
			// passed.
			if (System.currentTimeMillis() - st > timeout * 1000) {
				errors.add(new Exception("map reduce execute timeout."));
				break;
			}
			// Any single error ends the wait early; with zero inputs the completed count already
			// matches and the loop exits after the first sleep.
			if (errors.size() > 0 || executor.getCompletedTaskCount() == dataInputs.size()) {
				break;
			}
		}

		// Interrupts workers still running and waits for them to stop. Reduction then uses whatever
		// was pushed so far.
		executor.shutdownNow();
		// Waits up to the timeout again, so a run can take about twice the timeout.
		executor.awaitTermination(timeout, TimeUnit.SECONDS);

		try {
			for (K key : xmap.keySet()) {
				// Each final list may hold one pre-reduced value followed by up to nine raw
				// values.
				result.put(key, reducer.doReduce(key, xmap.get(key)));
			}
		} catch (Throwable t) {
			errors.add(t);
			log.error(t.getMessage(), t);

		}
		xmap.clear();
		timeMills = System.currentTimeMillis() - st;
		log.info("<<===== {}@{} {}, result: {} ", getClass().getSimpleName(), Integer.toHexString(hashCode()),
				errors.size() == 0 ? "success" : "failed", statistics());
	}

	protected final void pushData(K key, V val) {
		// With 100000, a push is still accepted at 100000 keys and may add a 100001st; after that
		// every push is refused, even for keys that already exist.
		if (xmap.size() > maxResultSize) {
			errors.add(new Exception("The number of records exceeds the maximum"));
			return;
		}
		// Double-checked under the xmap lock, so two threads emitting a new key create only one
		// list.
		if (!xmap.containsKey(key)) {
			synchronized (xmap) {
				if (!xmap.containsKey(key)) {
					xmap.put(key, new LinkedList<V>());
				}
			}
		}

		// The per-key lock serializes appends and compaction for the same key while other keys
		// proceed in parallel.
		synchronized (xmap.get(key)) {
			xmap.get(key).add(val);

			// The tenth value triggers a reduce that leaves one value, so the list grows back to
			// ten after nine more emits.
			if (xmap.get(key).size() >= 10) {
				try {
					V tmp = reducer.doReduce(key, xmap.get(key));

					// 精简该key下的结果
					xmap.get(key).clear();
					xmap.get(key).add(tmp);
				} catch (Exception e) {
					// On failure the list keeps all its values, and execute stops waiting once it
					// sees the error.
					errors.add(e);
				}
			}
		}
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public int getMaxWorkerSize() {
		return maxWorkerSize;
	}

	public void setMaxWorkerSize(int maxWorkerSize) {
		this.maxWorkerSize = maxWorkerSize;
	}

	public int getMaxResultSize() {
		return maxResultSize;
	}

	public void setMaxResultSize(int maxResultSize) {
		this.maxResultSize = maxResultSize;
	}

	public final MapReduce<K, V> setDataInput(DataInput... inputs) {
		dataInputs = Arrays.asList(inputs);
		return this;
	}

	public final MapReduce<K, V> setMapper(Mapper<K, V> m) {
		mapper = m;
		// This back-reference is how Mapper.emit reaches pushData, so setMapper must precede
		// execute.
		mapper.mapReduce = this;
		return this;
	}

	public final MapReduce<K, V> setReducer(Reducer<K, V> r) {
		reducer = r;
		return this;
	}

	public final Map<K, V> getResult() {
		return result;
	}

	public final boolean isSuccess() {
		return this.errors.size() == 0;
	}

	public final List<Throwable> getErrors() {
		return errors;
	}

	/**
	 * Requires the mapper and reducer to be set; the reduce count includes intermediate reductions
	 * made by pushData.
	 */
	public final String statistics() {
		StringBuilder sbd = new StringBuilder("{ ");
		sbd.append(MessageFormatter.format("timeMills:{}, ", timeMills).getMessage());
		sbd.append(MessageFormatter.format("errors:{}, ", errors.size()).getMessage());
		sbd.append("count:{").append(MessageFormatter
				.arrayFormat("input:{}, emit:{}, reduce:{}, output:{}", new Object[] { mapper.mapCt.get(),
						mapper.emitCt.get(), reducer.ct.get(), result.size() })
				.getMessage());
		sbd.append(" }");
		sbd.append(" }");
		return sbd.toString();
	}
}
