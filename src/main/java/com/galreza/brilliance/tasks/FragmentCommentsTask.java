/*
 * Loads one page of comments for a photo in the background and hands them to a PreviewFragment. It
 * checks the shared network cache before asking the service. On page 0 it also copies the photo's
 * full details into the Photo object. The cache key combines the photo id and the page number.
 * onPreExecute marks the fragment busy. onPostExecute clears that mark, then either delivers the
 * comments to a live fragment or shows a network or generic error message.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.PreviewFragment;
import com.galreza.brilliance.R;
import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PhotoDetailsResponse;
import com.galreza.brilliance.px.Service;

import java.io.IOException;

public class FragmentCommentsTask extends AsyncTask<Void, Void, Exception> {
    private PreviewFragment fragment;
    private Photo photo;
    /**
     * Filled by doInBackground from the cache or the service, and read on the UI thread in
     * onPostExecute.
     */
    private Comment[] comments;
    /**
     * Part of the cache key. Changing it after execute has no effect on the request.
     */
    private int pageNumber;


    public FragmentCommentsTask(PreviewFragment fragment, Photo photo, int pageNumber, int pageSize){
        this.photo = photo;
        this.pageNumber = pageNumber;
        this.fragment = fragment;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // Example: photo id 7 and page 0 give the key comments.7.0.
            String key = "comments."+photo.getId()+"."+pageNumber;
            comments = (Comment[]) CacheHelper.NETWORK.get(key);
            // Only a miss reaches the service. A null list is not cached, so a later run asks
            // again.
            if (comments == null) {
                PhotoDetailsResponse sr = Service.instance.getPhotoDetails(photo.getId(), pageNumber, 1);
                comments = sr.getComments();
                if (comments != null) {
                    CacheHelper.NETWORK.put(key, comments);
                }

                // Runs only on a cache miss, only for page 0 and only while the description is
                // null. It changes the shared Photo from the background thread.
                if (pageNumber == 0 && photo.getDescription() == null) {
                    Photo fullPhoto = sr.getPhoto();
                    photo.setStatus(fullPhoto.getStatus());
                    photo.setCamera(fullPhoto.getCamera());
                    photo.setLens(fullPhoto.getLens());
                    photo.setAperture(fullPhoto.getAperture());
                    photo.setFocal_length(fullPhoto.getFocal_length());
                    photo.setIso(fullPhoto.getIso());
                    photo.setShutter_speed(fullPhoto.getShutter_speed());
                    photo.setTaken_at(fullPhoto.getTaken_at());
                    photo.setLocation(fullPhoto.getLocation());
                    photo.setLatitude(fullPhoto.getLatitude());
                    photo.setLongitude(fullPhoto.getLongitude());
                    photo.setVoted(fullPhoto.isVoted());
                    photo.setFavorited(fullPhoto.isFavorited());
                }

            }
        } catch (Exception e) {
            return e;
        }
        return null;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    protected void onPreExecute() {
        fragment.setBackgroundActivity(true);
    }

    protected void onPostExecute(Exception exception) {
        // Cleared before anything else, so the fragment leaves its busy state on every outcome.
        fragment.setBackgroundActivity(false);
        if (exception == null) {
            // A fragment flagged dead gets nothing, and no message is shown.
            if (!fragment.dead) {
                try {
                    // Passes the task itself together with the comments, so the fragment can read
                    // getPageNumber. The comments may be null when the service returned none.
                    fragment.addResults(this, comments);
                } catch (Exception e) {
                    // A failure inside addResults is only logged, and the user sees no message.
                    Log.e("FragmentCommentsTask", "adResults", e);
                }
            }
        } else {
            Log.e(this.getClass().getName(), exception.getMessage(), exception);
            // IOException and its subclasses get the network message. Any other exception gets the
            // generic one.
            if ( exception instanceof IOException ) {
                fragment.showMessage(R.string.error_network);
            } else {
                fragment.showMessage(R.string.error_unknown);
            }
        }
    }
}
