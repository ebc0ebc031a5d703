package com.google.analytics.tracking.android;

import android.util.Log;

/**
 * Stand-in for Google Analytics' Tracker, which is not served here. Nothing is sent; each hit is
 * logged.
 */
public class Tracker {

	public void trackEvent(String category, String action, String label, Long value) {
		Log.d("Tracker", category + " " + action + " " + label + " " + value);
	}

	public void trackView(String path) {
		Log.d("Tracker", "view " + path);
	}

	public void trackException(String description, Throwable throwable, boolean fatal) {
		Log.d("Tracker", "exception " + description, throwable);
	}
}
