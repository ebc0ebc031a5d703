/*
 * Loads one page of a user's friends in the background and hands the array to the stream activity.
 * The page comes from the network cache when present, and from the service otherwise. The
 * background step returns any caught Throwable instead of the data. Results are delivered only
 * when that value is null, and the error is logged otherwise.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.UserStream;
import com.galreza.brilliance.px.FriendsResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

public class FriendsTask extends AsyncTask<Void, Void, Throwable>{
	
	private UserStream activity;
	/**
	 * Written on the background thread and read in onPostExecute, which AsyncTask runs after
	 * doInBackground returns.
	 */
	private User[] users;
	private User user;
	private int pageSize;
	private int pageNumber;
	
	public FriendsTask(UserStream activity, User user, int pageNumber, int pageSize) {
		this.user = user;
		this.activity = activity;
		this.pageSize = pageSize;
		this.pageNumber = pageNumber;
	}

	@Override
	protected Throwable doInBackground(Void... params) {
		Throwable ret = null;
		try{
			// The key holds the user id and the page, so each page is cached on its own.
			String key = "stream." + user.getId() + "." + pageNumber;
			// For example, user id 42 and page 3 look up stream.42.3; page size is not part of the
			// key, so a cached page keeps the size it was first fetched with.
			users = (User[]) CacheHelper.NETWORK.get(key);
			if(users == null){
				FriendsResponse friendsResponse = Service.instance.getUserFriends(user.getId(), pageNumber, pageSize);
				users = friendsResponse.getFriends();
				// A null array is not cached, so the next request for that page asks the service
				// again.
				if(users != null){
					CacheHelper.NETWORK.put(key, users);
				}
			}
		}catch(OutOfMemoryError e){
			ret = e;
			// Asks the VM to collect garbage after running out of memory; the error is still
			// returned and logged.
			System.gc();
		}catch(Throwable t){
			ret = t;
		}
		return ret;
	}

	@Override
	protected void onPreExecute(){
	}
	
	@Override
	protected void onPostExecute(Throwable t){
		if(t == null){
			// The task passes itself along with the page of users.
			activity.addResults(this, users);
		}else{
			Log.e("following", "post", t);
		}
	}
}
