package com.lorverio.android.cache;

import java.util.List;

/**
 * Synchronized cache wrapper
 *
 */
public class SynchronizedCache implements Cache {

	/** Underlying cache. */
	private Cache cache = null;

	/**
	 * Construct cache with underlying implementation.
	 * @param cache underlying cache
	 */
	public SynchronizedCache(Cache cache) {
		this.cache = cache;
	}

	/** {@inheritDoc} */
	public Object get(Object key) {
		// Locks on this wrapper, not on the wrapped cache, so code calling the inner cache
		// directly does not take this lock.
		synchronized (this) {
			return cache.get(key);
		}
	}

	/** {@inheritDoc} */
	public Object remove(Object key) {
		synchronized (this) {
			return cache.remove(key);
		}
	}

	/** {@inheritDoc} */
	public void put(Object key, Object value) {
		synchronized (this) {
			cache.put(key, value);
		}
	}

	/** {@inheritDoc} */
	public void clear() {
		synchronized (this) {
			cache.clear();
		}
	}

	/** {@inheritDoc} */
	public int size() {
		// size, cacheObjects and the enabled flag pass through without taking the lock.
		return cache.size();
	}

	/** {@inheritDoc} */
	public List<CacheObject> cacheObjects() {
		return cache.cacheObjects();
	}

	/** {@inheritDoc} */
	public void setEnabled(boolean b) {
		cache.setEnabled(b);
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return cache.isEnabled();
	}

}
