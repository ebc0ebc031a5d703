package com.lorverio.android.cache;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Greedy-dual-size cache, bounded by object count and total estimated size. Each object has a
 * priority H = L + cost / size, set when it is put or read; the lowest H is evicted first and L
 * becomes that H, so objects not used for a while age out. With one cost for all objects, large
 * objects leave before small ones.
 *
 */
public class GdsCache extends AbstractCache {

	/** Estimated size of an object that is not a bitmap or an array (a parsed photo, user or comment). */
	private static final long OBJECT_SIZE = 1024;

	/** Objects by key. */
	private final Map<Object, GdsCacheObject> objects = new HashMap<Object, GdsCacheObject>();

	/** Most objects held. */
	private final int maxCount;

	/** Most total estimated size, in bytes. */
	private final long maxSize;

	/** Cost of fetching an object again. */
	private final int cost;

	/** Total estimated size of the objects held. */
	private long totalSize;

	/** L, the priority of the last evicted object. */
	private double inflation;

	/**
	 * @param maxCount most objects held
	 * @param maxSize most total estimated size, in bytes
	 * @param cost cost of fetching an object again
	 */
	public GdsCache(int maxCount, long maxSize, int cost) {
		this.maxCount = maxCount;
		this.maxSize = maxSize;
		this.cost = cost;
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized Object _get(Object key) {
		GdsCacheObject o = objects.get(key);
		if (o == null) {
			return null;
		}
		o.priority = inflation + (double) cost / o.size;
		return o.getValue();
	}

	/** {@inheritDoc} */
	@Override
	protected synchronized void _put(Object key, Object value) {
		remove(key);
		GdsCacheObject o = new GdsCacheObject(key, value, Math.max(1, sizeOf(value)));
		o.priority = inflation + (double) cost / o.size;
		objects.put(key, o);
		totalSize += o.size;
		GdsComparator comparator = new GdsComparator();
		while (objects.size() > maxCount || totalSize > maxSize) {
			GdsCacheObject lowest = Collections.min(objects.values(), comparator);
			inflation = lowest.cost();
			remove(lowest.getKey());
		}
	}

	/** {@inheritDoc} */
	public synchronized Object remove(Object key) {
		GdsCacheObject o = objects.remove(key);
		if (o == null) {
			return null;
		}
		totalSize -= o.size;
		return o.getValue();
	}

	/** {@inheritDoc} */
	public synchronized void clear() {
		objects.clear();
		totalSize = 0;
		inflation = 0;
	}

	/** {@inheritDoc} */
	public synchronized int size() {
		return objects.size();
	}

	/** {@inheritDoc} */
	public synchronized List<CacheObject> cacheObjects() {
		return new ArrayList<CacheObject>(objects.values());
	}

	/**
	 * Estimated size in bytes: a bitmap's pixel bytes, the sum of an array's elements, OBJECT_SIZE
	 * for any other object.
	 * @param value cached value
	 * @return size
	 */
	private long sizeOf(Object value) {
		if (value instanceof Bitmap) {
			Bitmap b = (Bitmap) value;
			return (long) b.getRowBytes() * b.getHeight();
		}
		if (value instanceof Object[]) {
			long size = 0;
			for (Object o : (Object[]) value) {
				size += sizeOf(o);
			}
			return size;
		}
		return (value == null) ? 0 : OBJECT_SIZE;
	}

}
