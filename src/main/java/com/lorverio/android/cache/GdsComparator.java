/*
 * Orders cache objects by ascending cost, comparing by cost only when both arguments are
 * GdsCacheObject instances.
 */
package com.lorverio.android.cache;

import java.util.Comparator;

/**
 * GDS cache object comparator, ordered by cost.
 *
 */
class GdsComparator implements Comparator<CacheObject> {

	/** {@inheritDoc} */
	public int compare(CacheObject first, CacheObject second) {
		// If either argument is not a GdsCacheObject, -1 stays, so the first sorts before the
		// second.
		int result = -1;
		if (first instanceof GdsCacheObject
				&& second instanceof GdsCacheObject) {
			GdsCacheObject a = (GdsCacheObject) first;
			GdsCacheObject b = (GdsCacheObject) second;
			result = a.cost() > b.cost() ? 1 : a.cost() < b.cost() ? -1 : 0;
		}
		return result;
	}

}
