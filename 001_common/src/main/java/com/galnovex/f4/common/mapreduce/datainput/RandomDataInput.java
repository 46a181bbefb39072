/*
 * Produces a random batch of made-up records: open picks a count from 1 to 9999, since
 * nextInt(9999) gives 0 to 9998, and hasNext returns true that many times. Each next builds a new
 * map of random fields from one generator shared by all instances.
 */
package com.galnovex.f4.common.mapreduce.datainput;

import com.galnovex.f4.common.mapreduce.DataInput;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class RandomDataInput extends DataInput<Map<String, Object>> {

	private static Random rd = new Random(System.currentTimeMillis());

	private int count = 0;
	
	private int idx = 0;
	
	/**
	 * 是否还有更多可用数据
	 * 
	 * @return
	 */
	@Override
	public boolean hasNext() {
		// The post-increment moves idx even on the false call, so with count 3 the calls return
		// true, true, true, then false.
		if (idx++ < count)
			return true;
		else
			return false;
	}

	/**
	 * 获取下一条数据
	 * 
	 * @return
	 */
	@Override
	public Map<String, Object> next() {
		Map<String, Object> dt = new HashMap<String, Object>();

		dt.put("id", UUID.randomUUID().toString());
		dt.put("sex", rd.nextInt(2));
		dt.put("name", new StringBuilder("name_").append(rd.nextInt(9999))
				.toString());
		dt.put("level", rd.nextInt(10));
		dt.put("score", rd.nextInt(Integer.MAX_VALUE));

		return dt;
	}

	/**
	 * 打开输入资源
	 * 
	 */
	@Override
	public void open() throws Exception {
		this.count = rd.nextInt(9999) + 1;
	}

	/**
	 * 关闭输入资源
	 * 
	 */
	@Override
	public void close() throws Exception {

	}

}
