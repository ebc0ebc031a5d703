package com.lorverio.android.cache;

/**
 * A cached value with its key.
 *
 */
public class CacheObject {

	/** Object id. */
	private Object key;

	/** Cached value. */
	private Object value;

	/**
	 * @param key object id
	 * @param value cached value
	 */
	public CacheObject(Object key, Object value) {
		this.key = key;
		this.value = value;
	}

	/**
	 * @return object id
	 */
	public Object getKey() {
		return key;
	}

	/**
	 * @return cached value
	 */
	public Object getValue() {
		return value;
	}

}
