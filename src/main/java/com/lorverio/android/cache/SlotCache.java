package com.lorverio.android.cache;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Cache with a fixed number of slots: when all are taken, a put evicts the least recently used
 * object.
 *
 */
public class SlotCache extends AbstractCache {

	/** Objects by key, least recently used first. */
	private final LinkedHashMap<Object, CacheObject> objects;

	/**
	 * @param slots most objects held
	 */
	public SlotCache(final int slots) {
		objects = new LinkedHashMap<Object, CacheObject>(slots + 1, 1f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<Object, CacheObject> eldest) {
				return size() > slots;
			}
		};
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized Object _get(Object key) {
		CacheObject o = objects.get(key);
		return (o == null) ? null : o.getValue();
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void _put(Object key, Object value) {
		objects.put(key, new CacheObject(key, value));
	}

	/** {@inheritDoc} */
	public synchronized Object remove(Object key) {
		CacheObject o = objects.remove(key);
		return (o == null) ? null : o.getValue();
	}

	/** {@inheritDoc} */
	public synchronized void clear() {
		objects.clear();
	}

	/** {@inheritDoc} */
	public synchronized int size() {
		return objects.size();
	}

	/** {@inheritDoc} */
	public synchronized List<CacheObject> cacheObjects() {
		return new ArrayList<CacheObject>(objects.values());
	}

}
