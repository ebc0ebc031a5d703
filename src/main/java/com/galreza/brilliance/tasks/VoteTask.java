/*
 * Sends the session user's vote on a photo from a background thread and shows progress, success or
 * error messages on the activity. HTTP status 403, 400 and 404 are turned into exceptions that
 * carry localized messages. Any other status, or a response with no status line, counts as
 * success. Every Throwable is returned instead of thrown, so onPostExecute decides what to show.
 */
package com.galreza.brilliance.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.px.VoteResponse;

public class VoteTask extends AsyncTask<Void,Void,Throwable> {
	private Activity activity;
	private Photo photo;
	private int vote;
	
	public VoteTask(Activity activity, Photo photo, int vote) {
		this.activity = activity; 
		this.vote = vote; 
		this.photo = photo; 
	}
	
	@Override
	protected Throwable doInBackground(Void... params) {
		Throwable result = null;
		try {
			User user = Session.getUser(activity);
			VoteResponse r = Service.instance.vote(
				user,
				photo.getId(),
				vote
			);
			if (r.getStatusLine() != null) {
				int rc = r.getStatusLine().getStatusCode();
				if (rc == 403) {
					throw new Exception(activity.getString(R.string.vote403));
				} else if (rc == 400) {
					throw new Exception(activity.getString(R.string.vote400));
				} else if (rc == 404) {
					throw new Exception(activity.getString(R.string.vote404));
				}
			}
		} catch (Throwable  e) {
			result = e;
		}
		return result;
	}

	@Override
	protected void onPreExecute() {
		BasicActivity.showMessage(activity, R.string.liking, photo.getName());
	}

	@Override
	protected void onPostExecute(Throwable e) {
		if (e == null) { 
			// Only a vote of 1 gets a "liked" message; other votes finish without a success
			// message.
			if (vote == 1) {
				BasicActivity.showMessage(activity, R.string.liked, photo.getName());
			}
		} else {
			// Shows the throwable's own message, whether it is one of the localized status
			// messages or a failure from the call itself.
			BasicActivity.showMessage(activity, e.getMessage());
			Log.e("vote", "post", e);
		}
	}
}
