/*
 * Wraps the EasyTracker analytics library behind a lazily created single instance. Every tracking
 * call catches and logs its own exceptions as warnings, so an analytics failure never reaches the
 * caller.
 */
package com.galreza.brilliance.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;

public class AnalyticsUtils {
	public static final String CATEGORY_BLOGS = "Blogs";
	public static final String CATEGORY_PHOTOS = "Photos";
	public static final String CATEGORY_SEARCH = "Search";
	public static final String CATEGORY_ACCOUNT = "500px";
	public static final String CATEGORY_POSTS = "Posts";
	public static final String CATEGORY_SYNC = "Sync";
	
	private static final String TAG = "AnalyticsUtils";

	private static AnalyticsUtils sInstance;
	
	EasyTracker tracker;
	
	
	/**
	 * Only the context passed on the first call is used; later calls get the same instance and
	 * ignore their argument. If that first context is null, startSession is never run for this
	 * instance.
	 */
	public static AnalyticsUtils getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new AnalyticsUtils(context);
		}
		return sInstance;
	}
	
	private AnalyticsUtils(Context context) {
		if (context != null) {
			Log.d(TAG, "Initializing Analytics");
			startSession(context);
		}
	}

	
	public void startSession(Context context) {
		try {
			// Uses the application context, so the tracker does not keep a reference to a
			// short-lived Activity.
			EasyTracker.getInstance().setContext(context.getApplicationContext());
		} catch (Exception e) {
			Log.w(TAG, "trackEvent", e);
		}
	}
	public void trackEvent(String category, String action, String label, long value) {
		try {
			EasyTracker.getTracker().trackEvent(category, action, label, value);
		} catch (Exception e) {
			Log.w(TAG, "trackEvent", e);
		}
	}
	
	public void stopSession() {
	}
	
	public void startActivity(Activity activity) {
		try {
			EasyTracker.getInstance().activityStart(activity);
		} catch (Exception e) {
			Log.w(TAG, "startActivity", e);
		}
	}
	public void stopActivity(Activity activity) {
		try {
			EasyTracker.getInstance().activityStop(activity);
		} catch (Exception e) {
			Log.w(TAG, "stopActivity", e);
		}
	}
	public void trackPageView(String path) {
		try {
			EasyTracker.getTracker().trackView(path);
		} catch (Exception e) {
			Log.w(TAG, "trackPageView", e);
		}
	}

	public void trackException(String context, Throwable throwable, boolean fatal) {
		try {
			EasyTracker.getTracker().trackException(context, throwable, fatal);
		} catch (Exception e) {
			Log.w(TAG, "trackPageView", e);
		}
	}
}
