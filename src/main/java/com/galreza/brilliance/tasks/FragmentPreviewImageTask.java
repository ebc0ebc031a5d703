/*
 * Loads the full preview image for a photo off the UI thread and shows it in an image view owned
 * by a preview fragment. Before the load, the photo's thumbnail is shown if it has one and the
 * fragment is marked busy. The background step first checks the in-memory previews cache by image
 * URL. On a miss it fetches fresh photo details, copies them onto the shared photo object, and
 * takes the bitmap from the cache file or downloads it into that file. Afterwards the busy flag is
 * cleared, and a returned bitmap is logged to analytics, shown, and makes the view clickable
 * through the fragment.
 */
package com.galreza.brilliance.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.PreviewFragment;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.PhotoDetailsResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class FragmentPreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
	
	private ImageView imageView;
	private Photo mobilePhoto;
	private FragmentActivity activity;
	/**
	 * Target for the downloaded bytes; a file that exists but does not decode is overwritten by a
	 * new download.
	 */
	public File cacheFile;
	private PreviewFragment fragment;
	
	public FragmentPreviewImageTask(PreviewFragment fragment, ImageView imageView, Photo mobilePhoto, File cacheFile){
		this.imageView = imageView;
		this.mobilePhoto = mobilePhoto;
		// The activity is read once here, so the analytics call after the load uses the activity
		// the fragment had when the task was built.
		activity = fragment.getActivity();
		this.cacheFile = cacheFile;
		this.fragment = fragment;
	}
	
    @Override
    protected Bitmap doInBackground(Void... params) {
    	String url = mobilePhoto.getImage_url();
    	Bitmap bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
    	// A recycled cached bitmap can no longer be drawn, so it is handled like a cache miss.
    	if(bitmap == null || bitmap.isRecycled()){
    		boolean disconnect = false;
        	HttpURLConnection conn = null;
        	try{
        		// The image URL from the details replaces the one from the passed-in photo, so any
        		// download below uses the URL the details report.
        		PhotoDetailsResponse photoResponse = Service.instance.getPhotoDetails(mobilePhoto.getId(), 0, 0);
        		Photo photo = photoResponse.getPhoto();
        		url = photo.getImage_url();
        		// These values are written onto the photo object passed in, from the background
        		// thread, so every holder of that object sees the refreshed details.
        		mobilePhoto.setComments_count(photo.getComments_count());
        		mobilePhoto.setStatus(photo.getStatus());
        		mobilePhoto.setCamera(photo.getCamera());
        		mobilePhoto.setLens(photo.getLens());
        		mobilePhoto.setAperture(photo.getAperture());
        		mobilePhoto.setFocal_length(photo.getFocal_length());
        		mobilePhoto.setIso(photo.getIso());
        		mobilePhoto.setShutter_speed(photo.getShutter_speed());
        		mobilePhoto.setTaken_at(photo.getTaken_at());
        		mobilePhoto.setLocation(photo.getLocation());
        		mobilePhoto.setLatitude(photo.getLatitude());
        		mobilePhoto.setLongitude(photo.getLongitude());
        		mobilePhoto.setVoted(photo.isVoted());
        		mobilePhoto.setFavorited(photo.isFavorited());

        		// download only when there is no usable cached file
        		if(!cacheFile.exists() || (bitmap = BitmapFactory.decodeFile(cacheFile.getPath())) == null){
            		HttpClient httpclient = new DefaultHttpClient();
            		HttpGet get = new HttpGet(url);
            		HttpResponse response = httpclient.execute(get);
            		// Any status other than 200 becomes an IOException, caught below, which skips
            		// both the file write and the decode.
            		if(response.getStatusLine().getStatusCode() != 200){
            			throw new IOException(response.getStatusLine().toString());
            		}
            		FileOutputStream fos = null;
            		try{
                		fos = new FileOutputStream(cacheFile);
                		response.getEntity().writeTo(fos);
            		}finally{
            			// Closing in finally keeps the stream from staying open when writeTo
            			// throws.
            			if(fos != null)fos.close();
            		}
            		// The bitmap is decoded from the file just written, so it matches what a later
            		// run reads from disk.
            		bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
            	}
        		
        	}catch(OutOfMemoryError e){
        		// Failures are only logged; the task still returns whatever bitmap was set before
        		// the failure.
        		Log.e(getClass().getName(), e.getMessage(), e);
        	}catch(Throwable t){
        		Log.e(getClass().getName(), t.getMessage(), t);
        	}finally{
        		if(disconnect) conn.disconnect();
        	}
    	}
        return bitmap;
    }
    
    @Override
    protected void onPreExecute() {
    	// The thumbnail serves as a placeholder until the full image arrives.
    	if (mobilePhoto.getThumbnail() != null) {
        	imageView.setImageDrawable(new AstrientBitmapDrawable(mobilePhoto.getThumbnail()));
        }
    	fragment.setBackgroundActivity(true);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
    	// The busy flag is cleared whether or not a bitmap came back.
    	fragment.setBackgroundActivity(false);
    	if(bitmap != null) {
    		AnalyticsUtils.getInstance(activity).trackEvent("Photos", "Preview", mobilePhoto.getImage_url(), 1L);
            imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
            // The fragment becomes the click listener only once the full image is on screen.
            imageView.setOnClickListener(fragment);
        }
    }
    
}
