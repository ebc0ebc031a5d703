package com.lorverio.android.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class CacheTest {

	@Test
	public void slotCacheHoldsItsSlotsAndDropsTheLeastRecentlyUsed() {
		SlotCache cache = new SlotCache(2);
		cache.put("a", 1);
		cache.put("b", 2);
		cache.get("a");
		cache.put("c", 3);
		assertEquals(2, cache.size());
		assertNull(cache.get("b"));
		assertEquals(1, cache.get("a"));
		assertEquals(3, cache.get("c"));
	}

	@Test
	public void gdsCacheHoldsItsBoundsAndDropsTheLowestPriority() {
		// two objects at most, 3000 bytes at most; a plain object counts 1024 bytes
		GdsCache cache = new GdsCache(2, 3000, 1024);
		cache.put("a", "a");
		cache.put("b", "b");
		// a pair of 2048 bytes breaks both bounds and, being larger, is dropped first
		cache.put("pair", new Object[] { "x", "y" });
		assertEquals(2, cache.size());
		assertNull(cache.remove("pair"));
		// reading a raises it above b, which has aged since it was put
		assertEquals("a", cache.get("a"));
		cache.put("c", "c");
		assertEquals(2, cache.size());
		assertNull(cache.get("b"));
		assertEquals("a", cache.get("a"));
		assertEquals("c", cache.get("c"));
	}
}
