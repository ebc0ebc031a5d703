package com.lorverio.android.cache;

/**
 * Easy access to cache singletons
 *
 */
public class CacheHelper {

	/** User cache. */
	public static final SlotCache USER = new SlotCache(10);

	/** System and static data cache. */
	public static final SlotCache SYSTEM = new SlotCache(10);

	/** Network images, etc cache. */
	public static final GdsCache NETWORK = new GdsCache(10, 1024L * 1024L, 10);

	/** Session specific data cache. */
	public static final SlotCache SESSION = new SlotCache(10);

    /** Thumbnails */
    public static final SlotCache THUMBNAILS = new SlotCache(40);

    /**
     * Built with 4 where thumbnails use 40. All of these are shared statics, created when this
     * class first loads.
     */
    public static final SlotCache PREVIEWS = new SlotCache(4);
}
