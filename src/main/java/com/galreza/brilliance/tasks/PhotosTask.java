/*
 * Loads one page of a user's photos for a UserStream screen and, on the first page, also completes
 * the user's profile and picks friends to show. doInBackground checks CacheHelper.NETWORK under
 * the same photos.id.page key PhotoFetcher uses before asking the service. onPreExecute and
 * onPostExecute toggle the activity's busy state. On success the activity gets the photos, and on
 * page 0 also the shuffled friends, through addResults; a failure becomes a network or a generic
 * message.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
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
import java.util.Collections;

public class PhotosTask extends AsyncTask<Void, Void, Exception> {
	private Photo[] photos;
	private User user;
	/**
	 * Serves as the Context for settings and analytics and as the receiver of results; it is set
	 * only by the five-argument constructor, which must be used before execute.
	 */
	private UserStream activity;
	private int pageNumber;
	private int pageSize;
	private int imageSize;
	/**
	 * Filled only on page 0, and left null when the showfriends setting is off or the user has
	 * fewer than 6 friends.
	 */
	private User[] users;
	
	public PhotosTask() {
	}

	public PhotosTask(UserStream activity, User user, int pageNumber, int pageSize, int imageSize) {
		this.user = user;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
		this.imageSize = imageSize;
	}
	
	@Override
	protected Exception doInBackground(Void... params) {
		try {
			String key = "photos."+user.getId()+"."+this.pageNumber;
			photos = (Photo[]) CacheHelper.NETWORK.get(key);
			
			if (photos == null) {
				String sort = Session.getSettings(activity).getString("sort", "created_at");
				StreamResponse sr = Service.instance.getUserStream(user.getId(),
					this.pageNumber, this.pageSize, this.imageSize, sort);
				photos = sr.getPhotos();
				
				if (photos != null) {
					// analytics
					AnalyticsUtils.getInstance(this.activity).trackEvent("Photos", "Browse", user.getUsername(), photos.length);
					CacheHelper.NETWORK.put(key, photos);
				}
			}

			// On page 0 the profile is completed and friends are fetched, cached page or not.
			if (pageNumber == 0) {
				// fill in the full profile when the user has no details yet
				if (user.getAbout() == null) {
					// The passed-in user is changed field by field rather than replaced, so any
					// other holder of that object sees the completed profile.
					User fullUser = Service.instance.getUser(user.getId());
					user.setFriends_count(fullUser.getFriends_count());
					user.setAbout(fullUser.getAbout());
					user.setFirstname(fullUser.getFirstname());
					user.setLastname(fullUser.getLastname());
					user.setPhotos_count(fullUser.getPhotos_count());
					user.setUserpic_url(fullUser.getUserpic_url());
					user.setFullname(fullUser.getFullname());
					user.setUsername(fullUser.getUsername());
					user.setCountry(fullUser.getCountry());
					user.setCity(fullUser.getCity());
					user.setDomain(fullUser.getDomain());
					user.setAffection(fullUser.getAffection());
					user.setFollower_count(fullUser.getFollower_count());
					user.setIn_favorites_count(fullUser.getIn_favorites_count());
					user.setState(fullUser.getState());
				}
				
				Boolean showFriendsOnStream = Session.getSettings(activity).getBoolean("today.showfriends", true);
				// Example: a user with 5 friends gets no request; with 6 or more, up to 100
				// friends are loaded from page 0.
				if (showFriendsOnStream && user.getFriends_count() >= 6) {
					FriendsResponse fr = Service.instance.getUserFriends(user.getId(), 0, 100);
					users = fr.getFriends();
					
					if (users != null) {
						// Arrays.asList writes through to the array, so shuffling the list
						// reorders users itself.
						Collections.shuffle(Arrays.asList(users));
					}
				}
			}
		} catch (Exception e) {
			return e;
		}
		return null;
	}
	
	public int getPageNumber() {
		return this.pageNumber;
	}
	
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}

	@Override
	protected void onPreExecute() {
		this.activity.setBackgroundActivity(true);
	}

	@Override
	protected void onPostExecute(Exception e) {
		this.activity.setBackgroundActivity(false);
		if (e == null) {
			this.activity.addResults(this, this.photos);
			
			// Friends are added after the photos, and only for page 0 with at least one friend.
			if (this.pageNumber == 0 && users != null && users.length > 0) {
				this.activity.addResults(this, this.users);
			}
		}
		else {
			Log.e(getClass().getName(), e.getMessage(), e);
			
			if (e instanceof IOException) {
				this.activity.showMessage(R.string.error_network);
			}
			else {
				this.activity.showMessage(R.string.error_unknown);
			}
		}
	}
}
