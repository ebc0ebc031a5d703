/*
 * Shows a large preview of a photo in an ImageView on a ViewPhoto screen. onPreExecute paints the
 * thumbnail, then any earlier download in cacheFile, and marks the activity busy. doInBackground
 * uses a bitmap from CacheHelper.PREVIEWS if it is still usable. Otherwise it fetches the photo's
 * details, copies the extra fields onto the passed photo, and decodes cacheFile, downloading it
 * first when it is absent or won't decode. onPostExecute clears the busy state and, only when a
 * bitmap came back, shows it and makes the activity the click listener.
 */
package com.galreza.brilliance.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.ViewPhoto;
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

public class PreviewImageTask extends AsyncTask<Void, Void, Bitmap> {
	private ImageView imageView;
	private Photo mobilePhoto;
	private ViewPhoto activity;
	/**
	 * A file left by an earlier download lets the next preview of the same photo appear in
	 * onPreExecute without waiting.
	 */
	public File cacheFile;
	
	public PreviewImageTask(ViewPhoto activity, ImageView imageView, Photo mobilePhoto, File cacheFile) {
		this.imageView = imageView;
		this.mobilePhoto = mobilePhoto;
		this.activity = activity;
		this.cacheFile = cacheFile;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		String url = mobilePhoto.getImage_url();
		// The lookup uses the passed photo's image_url, while a download uses the url from the
		// details response.
		Bitmap bitmap = (Bitmap) CacheHelper.PREVIEWS.get(url);
		// A recycled bitmap can no longer be drawn, so it is treated like a cache miss.
		if (bitmap == null || bitmap.isRecycled()) {
			HttpURLConnection conn = null;
			try {
				// Details are fetched on every miss, even when cacheFile already holds the image,
				// because the extra fields below come from them.
				PhotoDetailsResponse r = Service.instance.getPhotoDetails(this.mobilePhoto.getId(), 0, 0);
				Photo photo = r.getPhoto();
				url = photo.getImage_url();

				// load some extra details on the photo
				this.mobilePhoto.setComments_count(photo.getComments_count());
				this.mobilePhoto.setStatus(photo.getStatus());
				this.mobilePhoto.setCamera(photo.getCamera());
				this.mobilePhoto.setLens(photo.getLens());
				this.mobilePhoto.setAperture(photo.getAperture());
				this.mobilePhoto.setFocal_length(photo.getFocal_length());
				this.mobilePhoto.setIso(photo.getIso());
				this.mobilePhoto.setShutter_speed(photo.getShutter_speed());
				this.mobilePhoto.setTaken_at(photo.getTaken_at());
				this.mobilePhoto.setLocation(photo.getLocation());
				this.mobilePhoto.setLatitude(photo.getLatitude());
				this.mobilePhoto.setLongitude(photo.getLongitude());
				this.mobilePhoto.setVoted(photo.isVoted());
				this.mobilePhoto.setFavorited(photo.isFavorited());

				// download into the cache file unless it already holds a decodable image
				if (!cacheFile.exists() || ((bitmap = BitmapFactory.decodeFile(cacheFile.getPath())) == null)) {
					HttpClient httpclient = new DefaultHttpClient();
					HttpGet get = new HttpGet(url);
					HttpResponse response = httpclient.execute(get);
					// Any status other than 200 becomes an IOException, caught below, so no new
					// image replaces what onPreExecute showed.
					if (response.getStatusLine().getStatusCode() != 200) {
						throw new IOException(response.getStatusLine().toString());
					}

					FileOutputStream fos = null;
					try {
						fos = new FileOutputStream(cacheFile);
						response.getEntity().writeTo(fos);

					} finally {
						if (fos != null)
							fos.close();
					}

					bitmap = BitmapFactory.decodeFile(cacheFile.getPath());
				}

			} catch (OutOfMemoryError oome) {
				Log.e(getClass().getName(), oome.getMessage(), oome);

			} catch (Throwable e) {
				// Errors, out-of-memory included, are only logged here and never reach the user as
				// a message.
				Log.e(getClass().getName(), e.getMessage(), e);

			} finally {
				if (conn != null) conn.disconnect();
			}
		}

		return bitmap;
	}
	
	@Override 
	protected void onPreExecute() {
		if (this.mobilePhoto.getThumbnail() != null) {
			this.imageView.setImageDrawable(new AstrientBitmapDrawable(this.mobilePhoto.getThumbnail()));
		}

		try {
			// When present, the cached file replaces the thumbnail; a decode failure is logged and
			// the thumbnail stays.
			if (cacheFile.exists()) {
				this.imageView.setImageDrawable(new AstrientBitmapDrawable(
						BitmapFactory.decodeFile(cacheFile.getPath())));
			}
		} catch (Throwable e) {
			Log.e("previewtask", "setFromcache", e);
	
		}
		this.activity.setBackgroundActivity(true);
	}
	
	
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		this.activity.setBackgroundActivity(false);

		// A null bitmap leaves the earlier image in place and sets no click listener.
		if (bitmap != null) {
			// track in analytics
			AnalyticsUtils.getInstance(this.activity).trackEvent("Photos", "Preview",
					this.mobilePhoto.getImage_url(), 1L);
			
			this.imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
			this.imageView.setOnClickListener(activity);
		}
	}
}
