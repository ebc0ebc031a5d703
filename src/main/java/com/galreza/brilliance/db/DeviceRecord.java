package com.galreza.brilliance.db;

/**
 * The device's sync registration, stored as JSON in device.info.
 */
public class DeviceRecord {
	private long id;
	private String password;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
