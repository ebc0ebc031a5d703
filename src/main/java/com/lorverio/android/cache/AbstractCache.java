package com.lorverio.android.cache;

/**
 * Abstract cache class, manages enabled state.
 *
 */
public abstract class AbstractCache implements Cache {

	/** Whether the cache is enabled or not. */
	protected boolean enabled = true;

	/** {@inheritDoc} */
	public Object get(Object key) {
		// When disabled, every lookup returns null, even for keys stored earlier; entries are not
		// cleared, so they show again once re-enabled.
		return (enabled) ? _get(key) : null;
	}

	/** {@inheritDoc} */
	public void put(Object key, Object value) {
		// Puts made while disabled are dropped, not kept for later.
		if (enabled) {
			_put(key, value);
		}
	}

	/** {@inheritDoc} */
	public void setEnabled(boolean b) {
		this.enabled = b;
	}

	/** {@inheritDoc} */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Get object
	 * @param key
	 * @return value
	 */
	protected abstract Object _get(Object key);

	/**
	 * Set object
	 * @param key
	 * @param value
	 */
	protected abstract void _put(Object key, Object value);

}
