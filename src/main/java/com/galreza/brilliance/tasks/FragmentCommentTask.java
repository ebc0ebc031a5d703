/*
 * Posts a comment on a photo for the session user from a fragment, in the background, and shows a
 * message only when posting fails. doInBackground turns 403, 400, 404 and every other code of 400
 * or above into an exception with a localized message, and returns it instead of throwing.
 * onPostExecute shows and logs that message on the UI thread. A null result means success.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.PreviewFragment;
import com.galreza.brilliance.R;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.FavoriteResponse;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

public class FragmentCommentTask extends AsyncTask<Void, Void, Throwable> {

    private FragmentActivity activity;

    private String comment;
    private Photo photo;

    public FragmentCommentTask(PreviewFragment fragment, Photo photo, String comment) {
        // The activity is taken once, here. getActivity returns null for a fragment that is not
        // attached, and the task keeps whatever value it got.
        this.activity = fragment.getActivity();
        this.comment = comment;
        this.photo = photo;
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        try {
            // Any failure from here on, including a null response or a null activity, is caught
            // below and returned.
            User user = Session.getUser(activity);
            FavoriteResponse r = Service.instance.comment(user, photo.getId(), comment);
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
                // Catches each client or server code other than the three handled above.
                if (rc >= 400) {
                    throw new Exception(activity.getString(R.string.error_unknown));
                }
            }
        } catch (Throwable e){
            return e;
        }
        // Reached on success, and also when the response carries no status line.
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
