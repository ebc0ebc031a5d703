package com.lorverio.android.cache;

import java.util.Comparator;

/**
 * GDS cache object comparator, ordered by cost.
 *
 */
class GdsComparator implements Comparator<CacheObject> {

	/** {@inheritDoc} */
	public int compare(CacheObject arg0, CacheObject arg1) {
		// Any pair where either side is not a GdsCacheObject compares as -1.
		int result = -1;
		if (arg0 instanceof GdsCacheObject
				&& arg1 instanceof GdsCacheObject) {
			GdsCacheObject a = (GdsCacheObject) arg0;
			GdsCacheObject b = (GdsCacheObject) arg1;
			// Lower cost sorts first.
			result = a.cost() > b.cost() ? 1 : a.cost() < b.cost() ? -1 : 0;
		}
		return result;
	}

}
