/*
 * An iterator over map-reduce input records; Worker calls open before iterating and close
 * afterwards, even on failure.
 */
package com.galnovex.f4.common.mapreduce;

import java.util.Iterator;

/**
 * map-reduce 输入
 *
 */
public abstract class DataInput<E> implements Iterator<E> {

	public abstract void open() throws Exception;

	public abstract void close() throws Exception;
}
