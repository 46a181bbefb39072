/*
 * Tests MapReduce with in-memory mappers and reducers. One test sums over three RandomDataInput
 * sources. Two tests cover failures, too many keys and a timeout, which must end with isSuccess
 * false and an error list instead of an exception from execute. SexMapper counts the rows it is
 * given so that the reduced totals can be checked against it. SumReducer is public because
 * TenantUtilsTest reuses it.
 */
package com.galnovex.f4.common.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.Test;

import com.galnovex.f4.common.mapreduce.datainput.RandomDataInput;

public class MapReduceTest {

	/** counts rows by "sex" */
	static class SexMapper extends Mapper<Object, Long> {
		/**
		 * An AtomicLong keeps the count exact even if map is called from more than one thread.
		 */
		final AtomicLong rows = new AtomicLong();

		@Override
		public void map(Map dt) throws Exception {
			rows.incrementAndGet();
			// Each row emits 1 under its "sex" value, so the reduced totals add up to the row
			// count.
			emit(dt.get("sex"), 1L);
		}
	}

	public static class SumReducer extends Reducer<Object, Long> {
		@Override
		public Long reduce(Object key, List<Long> val) throws Exception {
			// Adds the emitted values; for example [1, 1, 1] gives 3, and an empty list gives 0.
			long sum = 0;
			for (Long v : val) {
				sum += v;
			}
			return sum;
		}
	}

	@Test
	public void countsOfAllInputsAddUpToTheRowsTheyGave() throws Exception {
		SexMapper mapper = new SexMapper();
		MapReduce<Object, Long> mr = new MapReduce<Object, Long>();
		mr.setMapper(mapper).setReducer(new SumReducer())
				.setDataInput(new RandomDataInput(), new RandomDataInput(), new RandomDataInput());
		mr.execute(true);

		assertTrue(mr.getErrors().toString(), mr.isSuccess());
		long sum = 0;
		for (Long v : mr.getResult().values()) {
			sum += v;
		}
		assertTrue(mapper.rows.get() >= 3);
		assertEquals(mapper.rows.get(), sum);
		// All rows fall under at most two distinct "sex" keys.
		assertTrue(mr.getResult().keySet().size() <= 2);
	}

	@Test
	public void tooManyKeysEndsInErrorsNotInAThrow() throws Exception {
		MapReduce<Object, Long> mr = new MapReduce<Object, Long>();
		// A limit of 1 with a distinct "id" key per row: the second distinct key already exceeds
		// it.
		mr.setMaxResultSize(1);
		mr.setMapper(new Mapper<Object, Long>() {
			@Override
			public void map(Map dt) throws Exception {
				emit(dt.get("id"), 1L);
			}
		}).setReducer(new SumReducer()).setDataInput(new DataInput<Map<String, Object>>() {
			// hasNext decrements before next reads, so the first row's id is 9999999 and the last
			// is 0. Ten million rows is far more than the run needs, so the test relies on the
			// limit to stop it.
			private int left = 10000000;

			public boolean hasNext() {
				return left-- > 0;
			}

			public Map<String, Object> next() {
				return Collections.<String, Object>singletonMap("id", left);
			}

			public void open() {
			}

			public void close() {
			}
		});
		mr.execute(true);

		assertFalse(mr.isSuccess());
		assertEquals("The number of records exceeds the maximum", mr.getErrors().get(0).getMessage());
		// the worker has stopped with execute: no error is added after it
		int errors = mr.getErrors().size();
		// Waits so that an error added late by a worker still running would change the count.
		Thread.sleep(100);
		assertEquals(errors, mr.getErrors().size());
	}

	@Test
	public void timeoutEndsInErrorsNotInAThrow() throws Exception {
		MapReduce<Object, Long> mr = new MapReduce<Object, Long>();
		// A timeout of 1 set against a mapper that sleeps 5000 ms per row, so the timeout fires
		// first.
		mr.setTimeout(1);
		mr.setMapper(new Mapper<Object, Long>() {
			@Override
			public void map(Map dt) throws Exception {
				Thread.sleep(5000);
			}
		}).setReducer(new SumReducer()).setDataInput(new RandomDataInput());
		mr.execute(true);

		assertFalse(mr.isSuccess());
		assertEquals("map reduce execute timeout.", mr.getErrors().get(0).getMessage());
	}
}
