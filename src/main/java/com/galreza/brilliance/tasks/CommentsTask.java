/*
 * Loads one page of comments for a photo in the background, checking the shared network cache
 * before asking the service. On page 0 it also copies the photo's full details from the same
 * response into the Photo it was given. The cache key combines the photo id and the page number,
 * so each page is cached separately. onPreExecute marks the activity busy. onPostExecute clears
 * that mark and maps any failure to a network or a generic message.
 */
package com.galreza.brilliance.tasks;

import android.os.AsyncTask;
import android.util.Log;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.R;
import com.galreza.brilliance.ViewPhoto;
import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PhotoDetailsResponse;
import com.galreza.brilliance.px.Service;

import java.io.IOException;

public class CommentsTask extends AsyncTask<Void, Void, Exception> {
    private ViewPhoto activity;
    private Photo photo;
    private Comment[] comments;
    /**
     * Read only inside doInBackground, so setPageNumber changes the request only if it is called
     * before execute.
     */
    private int pageNumber;


    public CommentsTask(ViewPhoto activity, Photo photo, int pageNumber, int pageSize){
        this.photo = photo;
        this.activity = activity;
        this.pageNumber = pageNumber;
    }

    @Override
    protected Exception doInBackground(Void... params) {
        try {
            // Example: photo id 42 and page 3 give the key comments.42.3.
            String key = "comments."+photo.getId()+"."+pageNumber;
            comments = (Comment[]) CacheHelper.NETWORK.get(key);
            // Only a cache miss reaches the service. A null comment list is not stored, so the
            // next run for the same page asks the service again.
            if (comments == null) {
                // The third argument is always 1, whatever pageSize the caller passed.
                PhotoDetailsResponse sr = Service.instance.getPhotoDetails(photo.getId(), pageNumber, 1);
                comments = sr.getComments();
                if (comments != null) {
                    CacheHelper.NETWORK.put(key, comments);
                }

                // This copy runs only on a cache miss, only for page 0 and only while the photo
                // has no description. It changes the shared Photo object from the background
                // thread.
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
        activity.setBackgroundActivity(true);
    }

    protected void onPostExecute(Exception exception) {
        // Cleared first, so the busy mark is reset on success and on failure alike.
        activity.setBackgroundActivity(false);
        if (exception != null) {
            Log.e(this.getClass().getName(), exception.getMessage(), exception);
            // IOException and its subclasses get the network message. Every other exception,
            // runtime errors included, gets the generic one.
            if ( exception instanceof IOException ) {
                activity.showMessage(R.string.error_network);
            } else {
                activity.showMessage(R.string.error_unknown);
            }
        }
    }
}
