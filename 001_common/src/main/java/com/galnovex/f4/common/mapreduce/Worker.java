/*
 * Processes one DataInput on a pool thread. It opens the input, maps records until the input is
 * exhausted or the thread is interrupted, and always closes the input. Every failure goes into the
 * owning MapReduce's shared error list.
 */
package com.galnovex.f4.common.mapreduce;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * map-reduce 工作任务, 读取一个数据输入并逐条映射
 *
 */
class Worker implements Runnable {

	private static Logger log = LoggerFactory.getLogger("com.galnovex.f4.common.mapreduce.Worker");

	private MapReduce mapReduce;

	private Mapper mapper;

	private DataInput di;

	private AtomicLong rdCt;

	public Worker(MapReduce mapReduce, Mapper mapper, DataInput di) {
		this.di = di;
		this.mapper = mapper;
		this.mapReduce = mapReduce;
	}

	@Override
	public void run() {
		long st = System.currentTimeMillis();
		rdCt = new AtomicLong(0);
		try {
			di.open();

			// The interrupt check lets shutdownNow stop the loop between records.
			while (di.hasNext() && !Thread.currentThread().isInterrupted()) {
				// Every record must be a Map; anything else throws a ClassCastException, which is
				// recorded as an error.
				Map dt = (Map) di.next();
				rdCt.incrementAndGet();
				mapper.doMap(dt);
			}
		} catch (Throwable t) {
			mapReduce.getErrors().add(t);
			log.error(t.getMessage(), t);
		} finally {
			try {
				di.close();
			} catch (Throwable e) {
				mapReduce.getErrors().add(e);
				log.error(e.getMessage(), e);
			}
		}

		// Logged even after a failure, with the count of records read before it.
		log.info("process {} records use {}ms in {}.", rdCt.get(), System.currentTimeMillis() - st, di);
	}
}
