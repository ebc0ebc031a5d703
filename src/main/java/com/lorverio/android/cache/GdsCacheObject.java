package com.lorverio.android.cache;

/**
 * Cache object of a GdsCache, with its size and greedy-dual-size priority.
 *
 */
public class GdsCacheObject extends CacheObject {

	/** Estimated size, at least 1. */
	long size;

	/** Priority H = L + cost / size, set when the object is put or read. */
	double priority;

	/**
	 * @param key object id
	 * @param value cached value
	 * @param size estimated size, at least 1
	 */
	GdsCacheObject(Object key, Object value, long size) {
		super(key, value);
		this.size = size;
	}

	/**
	 * Priority; the object with the lowest is evicted first.
	 * @return H = L + cost / size
	 */
	public double cost() {
		return priority;
	}

}
