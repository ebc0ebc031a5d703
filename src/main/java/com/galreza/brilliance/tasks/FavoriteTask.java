/*
 * Adds a photo to, or removes it from, the session user's favorites in the background, with a
 * message before and after. doInBackground maps 403, 400 and 404 to localized exceptions and
 * returns them instead of throwing. onPostExecute shows either the error message or the success
 * message that names the photo. No other status code counts as an error here.
 */
package com.galreza.brilliance.tasks;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.FavoriteResponse;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

public class FavoriteTask extends AsyncTask<Void, Void, Throwable> {

    private Activity activity;

    /**
     * True adds the favorite and false removes it; the value goes straight to the service.
     */
    private boolean add;
    
    private Photo photo;

    public FavoriteTask(Activity activity, Photo photo, boolean add) {
        this.activity = activity;
        this.add = add;
        this.photo = photo;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            User user = Session.getUser(activity);
            FavoriteResponse r = Service.instance.favorite(user, photo.getId(), add);
            if (r.getStatusLine() != null) {
                int rc = r.getStatusLine().getStatusCode();
                if (rc == 403) {
                    throw new Exception(activity.getString(R.string.favorite403));
                }
                if (rc == 400) {
                    throw new Exception(activity.getString(R.string.favorite400));
                }
                if (rc == 404) {
                    throw new Exception(activity.getString(R.string.favorite404));
                }
            }
        } catch (Throwable e){
            return e;
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground starts.
        BasicActivity.showMessage(activity, R.string.favoriting, photo.getName());
    }

    @Override
    protected void onPostExecute(Throwable exception) {
        if (exception == null) {
            // Shown for every status other than 403, 400 or 404, and when there is no status line.
            // The same text appears whether add was true or false.
            BasicActivity.showMessage(activity, R.string.favorited, photo.getName());
        } else {
            // The message is the localized text attached in doInBackground, or the raw message of
            // any other failure.
            BasicActivity.showMessage(activity, exception.getMessage());
            Log.e("vote", "post", exception);
        }
    }

}
