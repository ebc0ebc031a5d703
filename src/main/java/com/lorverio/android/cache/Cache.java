package com.lorverio.android.cache;

import java.util.List;

/**
 * Generic cache interface.
 *
 */
public interface Cache {

	/**
	 * Get an object from cache
	 * @param key object id
	 * @return cached object value
	 */
	public Object get(Object key);

	/**
	 * Remove object from cache
	 * @param key object id
	 * @return cached object value
	 */
	public Object remove(Object key);

	/**
	 * Put an object in cache
	 * @param key object id
	 * @param value object to cache
	 */
	public void put(Object key, Object value);

	/**
	 * Clear entire cache
	 */
	public void clear();

	/**
	 * Get cache size
	 * @return item count
	 */
	public int size();

	/**
	 * Get all cache objects
	 * @return list of all cache objects
	 */
	public List<CacheObject> cacheObjects();

	/**
	 * Enable or disable cache
	 * @param b enable cache
	 */
	public void setEnabled(boolean b);

	/**
	 * Test if cache is enabled
	 * @return true if enabled
	 */
	public boolean isEnabled();

}
