package com.lorverio.android.util;

import android.util.Pair;

/**
 * Extended Pair class that holds an optional third I attribute
 * 
 * @param <K>
 * @param <V>
 */
public class Tuple<I, K, V> extends Pair<K, V> {

    /**
     * Stays null when the two-argument constructor is used.
     */
    public I id;

    public Tuple(K first, V second) {
	super(first, second);
    }

    public Tuple(I id, K first, V second) {
	super(first, second);
	this.id = id;
    }

    public I getId() {
	return id;
    }

    @Override
    public String toString() {
	// Shows the second value; if it is null, Pair's own format is used.
	return second == null ? super.toString() : String.valueOf(second);
    }

}
