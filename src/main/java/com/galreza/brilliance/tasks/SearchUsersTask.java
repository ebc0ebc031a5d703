/*
 * Runs a user search for one page off the UI thread, reading a cached result first and otherwise
 * querying the service, then hands the users to the search screen. doInBackground fills the users
 * field and returns any exception instead of throwing it, so onPostExecute, back on the UI thread,
 * either adds the results or shows an error. onPreExecute and onPostExecute turn the screen's busy
 * indicator on and off around the work.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.R;
import com.galreza.brilliance.SearchStream;
import com.galreza.brilliance.px.SearchUsersResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.IOException;

public class SearchUsersTask extends AsyncTask<Void,Void,Exception> {
	private String term;
	private int pageNumber;
	private int pageSize;
	private User[] users;
	private SearchStream activity;

	public SearchUsersTask() {
	}

	public SearchUsersTask(SearchStream activity, String term, int pageNumber, int pageSize) {
		this.term = term;
		this.activity = activity;
		this.pageNumber = pageNumber;
		this.pageSize = pageSize;
	}

	@Override
	protected Exception doInBackground(Void... params) {
		try {
			// The key joins the term and the page, so "cat" on page 2 gives "searchusers.cat.2".
			String key = "searchusers."+term+"."+pageNumber;
			users = (User[])CacheHelper.NETWORK.get(key);
			if (users == null) {
				SearchUsersResponse sr = Service.instance.findUsers(term,pageNumber,pageSize);
				users = sr.getUsers();
				// For a one-word term, the user with that exact name is also looked up and placed
				// ahead of the search hits. If there are no hits, it becomes the only result.
				if (term.indexOf(' ') == -1) {
					User exactMatch = Service.instance.getUser(term);
					if (exactMatch != null) {
						if (users == null) {
							users = new User[] {exactMatch};
						} else {
							User temp[] = new User[users.length+1];
							temp[0] = exactMatch;
							System.arraycopy(users, 0, temp, 1, users.length);
							users = temp;
						}
					}
				}
			}
			// Analytics and caching run only when there is a result, so a null result is fetched
			// again next time.
			if (users != null) {
				AnalyticsUtils.getInstance(activity)
			      .trackEvent("Search", "Search Users", term, users.length);
			    CacheHelper.NETWORK.put(key,users);
			}
		    return null;
		} catch (Exception er) {
			return er;
		}
	}

	public int getPageNumber() {
		return pageNumber;
	}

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
			activity.addResults(this,users);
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
