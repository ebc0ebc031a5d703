package com.lorverio.android.util;

/**
 * Listener control.
 *
 * @param <T> listener object
 * @param <V> listener data
 */
public interface Listener<T, V> {

	/**
	 * Started.
	 * @param t listener object
	 */
	public void started(T t);

	/**
	 * Update.
	 * @param t listener object
	 */
	public void update(T t, V v);

	/**
	 * Completed.
	 *
	 * @param t listener object
	 */
	public void completed(T t);
}
