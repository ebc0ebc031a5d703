/*
 * Loads one page of a user's favorite photos in the background and passes them to the account
 * screen or the user stream screen. It reads the network cache first and otherwise asks the
 * service for its user_favorites stream. It also acts as a Comparator that orders photos newest
 * first by creation time.
 */
package com.galreza.brilliance.tasks;

import android.content.SharedPreferences;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.Dates;
import com.galreza.brilliance.Account;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.UserStream;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;

import java.io.IOException;
import java.util.Comparator;
import java.util.Date;

public class UserFavoritesTask extends PhotosTask implements Comparator<Photo>{
	private int userId;
	private BasicActivity activity;
	private int pageNumber;
	private int pageSize;
	private int imageSize;
	private Photo[] photos;
	
	public UserFavoritesTask(BasicActivity activity, int userId, int pageNumber, int pageSize, int imageSize) {
		this.userId = userId;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.imageSize = imageSize;
	}
	
	private Date getDate(Photo p) {
		return Dates.parse(p.getCreated_at(),"yyyy-MM-dd'T'HH':'mm':'ss");
	}
	
	
	/**
	 * Compares p2 with p1 so later dates come first. If parsing or comparing throws, photo ids are
	 * compared the same reversed way, so higher ids come first.
	 */
	public int compare(Photo p1, Photo p2) {
		int result = 0;
		try {
			Date d1 = getDate(p1);
			Date d2 = getDate(p2);
			result = d2.compareTo(d1);
		}
		catch (Exception er) {
			Log.e(getClass().getName(),"date",er);
			result = new Integer(p2.getId()).compareTo(p1.getId());
		}
		return result;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// The key joins the user and the page, so user 7 on page 3 gives "favs.7.3".
			String key = "favs."+userId+"."+pageNumber;
			photos = (Photo[])CacheHelper.NETWORK.get(key);
			if (photos == null) {
				SharedPreferences prefs = Session.getSettings(activity);
				// The sort order comes from the sort setting and defaults to created_at.
				String sort = prefs.getString("sort", "created_at");
				StreamResponse sr = Service.instance.getStream("user_favorites",userId, pageNumber, pageSize, imageSize,sort);
				photos = sr.getPhotos();
			}
		    return null;
		} catch (Exception er) {
			return er;
		}
	}

	@Override
	public int getPageNumber() {
		return pageNumber;
	}

	@Override
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception result) {
		activity.setBackgroundActivity(false);
		if (result == null) {
			// The activity must be an Account or a UserStream; any other type fails the cast.
			if (activity instanceof Account) {
			  ((Account)activity).addResults(this,photos);
			}
			else {
			  ((UserStream)activity).addResults(this,photos);
			}
		}
		else {
			Log.e(getClass().getName(),result.getMessage(),result);
			if (result instanceof IOException)
				activity.showMessage(R.string.error_network);
			else
			   activity.showMessage(R.string.error_unknown);
		}
	}

}
