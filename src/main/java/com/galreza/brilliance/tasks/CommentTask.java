/*
 * Posts a comment on a photo for the session user in the background and shows a message only when
 * posting fails. doInBackground turns the service response's HTTP status into an exception that
 * carries a localized message, and returns that exception instead of throwing it. onPostExecute
 * runs on the UI thread, shows the message and logs it. A null result means success, and nothing
 * is shown then.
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

public class CommentTask extends AsyncTask<Void, Void, Throwable> {

    /**
     * Supplies the session user, the localized error strings and the context for the message.
     */
    private Activity activity;

    private String comment;
    private Photo photo;

    public CommentTask(Activity activity, Photo photo, String comment) {
        this.activity = activity;
        this.comment = comment;
        this.photo = photo;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Anything thrown from here on, including a null response, is caught below and becomes
            // the task's result.
            User user = Session.getUser(activity);
            FavoriteResponse r = Service.instance.comment(user, photo.getId(), comment);
            // 403, 400 and 404 become errors, each with its own localized message that
            // onPostExecute shows. Any other error code shows the generic message.
            if (r.getStatusLine() != null) {
                int rc = r.getStatusLine().getStatusCode();
                if (rc == 403) {
                    throw new Exception(activity.getString(R.string.vote403));
                }
                if (rc == 400) {
                    throw new Exception(activity.getString(R.string.vote400));
                }
                if (rc == 404) {
                    throw new Exception(activity.getString(R.string.vote404));
                }
                if (rc >= 400) {
                    throw new Exception(activity.getString(R.string.error_unknown));
                }
            }
        } catch (Throwable e){
            return e;
        }
        // Also reached when the response has no status line or its code is below 400; both count
        // as success.
        return null;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected void onPostExecute(Throwable exception) {
        if (exception != null) {
            BasicActivity.showMessage(activity, exception.getMessage());
            Log.e("vote", "post", exception);
        }
    }

}
