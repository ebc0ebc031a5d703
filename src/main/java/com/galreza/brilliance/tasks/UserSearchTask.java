/*
 * Loads one page of photos for a user in the background, in one of two modes fixed at construction
 * from the saved "dashboard.flow" setting. Normal mode takes the "user_friends" stream page as is.
 * Flow mode merges that stream with each friend's "user_favorites" page, drops repeated ids and
 * sorts newest first using this class's own compare. Either mode reads and writes a cache entry
 * keyed by user and page, so a page that was already loaded is served without a network call.
 * onPostExecute hands the photos to the activity, or shows an error built from the Exception the
 * background step returned.
 */
package com.galreza.brilliance.tasks;

import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Dates;
import com.galreza.brilliance.R;
import com.galreza.brilliance.UserStream;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.FriendsResponse;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

public class UserSearchTask extends PhotosTask implements Comparator<Photo> {

	private UserStream activity;
	private Photo[] photos;
	/**
	 * Read from the settings once, in the constructor, so changing the settings afterwards does
	 * not affect a task that already exists.
	 */
	private String sort;
	private boolean flow = false;
	private int pageSize;
	private int imageSize;
	private int pageNumber;
	private int userId;
	
	public UserSearchTask(UserStream activity, int userId, int pageNumber, int pageSize, int imageSize) {
		this.userId = userId;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.imageSize = imageSize;
		this.sort = Session.getSettings(activity).getString("sort", "created_at");
		this.flow = Session.getSettings(activity).getBoolean("dashboard.flow", false);		
	}

	private Date getDate(Photo p) {
		return Dates.parse(p.getCreated_at(), "yyyy-MM-dd'T'HH':'mm':'ss");		
	}
	
	/**
	 * Orders newest first. If either creation date fails to parse, it falls back to descending id.
	 * For example, ids 5 and 9 give 9.compareTo(5), which is positive, so the photo with id 9
	 * comes first.
	 */
	@Override
	public int compare(Photo p1, Photo p2) {
		int result;
		try {
			Date d1 = getDate(p1);
			Date d2 = getDate(p2);
			result = d2.compareTo(d1);
		} catch (Exception e) {
			Log.e(getClass().getName(), "date", e);
			result = new Integer(p2.getId()).compareTo(p1.getId());
		}
		return result;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		// Any failure is returned rather than thrown, and onPostExecute reports it.
		return flow ? flow() : normal();
	}

	private Exception normal() {
		Exception e = null;
		try {
			// Each mode uses its own key prefix, so a cached page from one mode is never served by
			// the other.
			String key = "flowd."+userId+"."+pageNumber;
			photos = (Photo[]) CacheHelper.NETWORK.get(key);
			
			if (photos == null) {
				StreamResponse sr = Service.instance.getStream( "user_friends", userId, pageNumber, pageSize, imageSize, sort);
				photos = sr.getPhotos();
			}
			// A cache hit also reaches here, so the event is tracked and the entry is stored
			// again.
			if (photos != null) {
				AnalyticsUtils.getInstance(activity).trackEvent(AnalyticsUtils.CATEGORY_SEARCH, "DashboardStream", String.valueOf(userId), photos.length);
				CacheHelper.NETWORK.put(key, photos);
			}
		} catch (Exception ex) {
			e = ex;
		}
		return e;
	}

	private Exception flow() {
		Exception e = null;
		try {
			String key = "searchd."+userId+"."+pageNumber;
			photos = (Photo[]) CacheHelper.NETWORK.get(key);
			
			if (photos == null) {
				// Keyed by photo id, so a photo that appears in several streams is kept once; a
				// later put replaces the earlier one.
				HashMap<Integer,Photo> photosById = new HashMap<Integer, Photo>();
				StreamResponse sr = Service.instance.getStream( "user_friends", userId, pageNumber, 10, imageSize, sort);
				for (Photo p : sr.getPhotos()) {
					photosById.put(p.getId(), p);
				}
				
				// Fetches up to 10 friends and up to 20 favourites for each, so one page can merge
				// up to 10 + 10 × 20 = 210 photos.
				FriendsResponse fr = Service.instance.getUserFriends(userId, pageNumber, 10);
				for (User u : fr.getFriends()) {
					for (Photo p : Service.instance.getStream( "user_favorites", u.getId(), pageNumber, 20, imageSize, sort).getPhotos()) {
						photosById.put(p.getId(), p);
					}
				}

				// The map's iteration order is not defined, so the merged array must be sorted
				// here.
				photos = photosById.values().toArray(new Photo[0]);
				Arrays.sort(photos, this);
			}
			if (photos != null) {
				AnalyticsUtils.getInstance(activity).trackEvent(AnalyticsUtils.CATEGORY_SEARCH, "DashboardStream", String.valueOf(userId), photos.length);
				CacheHelper.NETWORK.put(key, photos);
			}
		} catch (Exception ex) {
			e = ex;
		}
		return e;
	}

	public int getPageNumber() {
		return pageNumber;
	}

	/**
	 * Changes the cache key and the page requested by the next run.
	 */
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}




	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}


	public boolean isFlow() {
		return flow;
	}

	
	@Override
	protected void onPostExecute(Exception e) {
		// Cleared on success and on failure, so it matches the true set in onPreExecute.
		activity.setBackgroundActivity(false);
		if (e == null) {
			activity.addResults(this, photos);
		} else {
			Log.e(getClass().getName(), e.getMessage(), e);
			// IOException is reported as a network error; every other exception is reported as
			// unknown.
			if (e instanceof IOException) {
				activity.showMessage(R.string.error_network);				
			} else {
				activity.showMessage(R.string.error_unknown);				
			}
		}
	}

}
