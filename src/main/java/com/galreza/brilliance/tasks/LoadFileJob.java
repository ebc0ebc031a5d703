/*
 * A variant of the image job that skips the view-tag and activity checks and reads the URL with a
 * plain stream. It tries the in-memory thumbnail cache first, then the disk file named by
 * cacheKey, then the network. A downloaded image is shrunk to the requested size and written back
 * as JPEG when the cache setting allows. The callback fires only when a bitmap was obtained, after
 * the bitmap is stored in memory if cacheable.
 */
package com.galreza.brilliance.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class LoadFileJob  extends LoadImageJob {

	public LoadFileJob(Object key, BasicActivity context, ImageView imageView, String url, Callback<LoadImageJob> callback, int width, int height, boolean cacheable){
		super(key, context, imageView, url, callback, width, height, cacheable);
	}
	
	@Override
	public void run() {
		bitmap = getFromCache();
		if(bitmap == null){
			InputStream is = null;
			try{
				File cacheDir = imageView.getContext().getCacheDir();
	        	File cacheFile = new File(cacheDir, cacheKey);
	        	if(cacheFile.exists()){
	        		BitmapFactory.Options options = new BitmapFactory.Options();
	        		options.inPurgeable = true;
	        		options.inInputShareable = true; // Tells the VM it can reclaim the memory if necessary
	        		bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
	        	}
				
				if(bitmap == null){
					URL u = new URL(url);
					is = u.openStream();
					bitmap = BitmapFactory.decodeStream(is);
					if (bitmap != null) {
						if(height > 0 && width > 0){
							// The larger ratio is used, so the result covers both target sides.
							// For example, a 1000x800 image with width 200 and height 100 gives dW
							// 0.2 and dH 0.125, scale 0.2, and a result of 200x160. A zero or
							// negative size skips scaling.
							float dH = (height / ((float) bitmap.getHeight()));
							float dW = (width / ((float) bitmap.getWidth()));
							float scale = Math.max(dH, dW);
							// Only shrinks; an image already at or below the target size is kept
							// as decoded.
							if(scale < 1){
								int newH = Math.round(bitmap.getHeight() * scale);
								int newW = Math.round(bitmap.getWidth() * scale);
								bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
							}
						}
						// Disk caching is on unless the setting is false; the default JPEG quality
						// here is 80.
						if(Session.getSettings(context).getBoolean("cacahe.enabled", true)){
							FileOutputStream fos = null;
							try{
								int cacheQuality = Session.getSettings(context).getInt("cache.quality", 80);
								fos = new FileOutputStream(cacheFile);
				        		// The disk copy is always JPEG, whatever the source format was.
				        		bitmap.compress(Bitmap.CompressFormat.JPEG, cacheQuality, fos);
							}finally{
								if(fos != null){
									fos.close();
								}
							}
						}
					}
				}
			}catch(Throwable t) {
				// After an error the bitmap may still be null, and then the callback is not
				// called.
				Log.e(getClass().getName(), "run", t);
			}finally{
					if(is != null) {
						try{
							is.close();
						}catch(Throwable t) {
							Log.e(getClass().getName(), "run", t);
						}
					}
			}
		}
		if(bitmap != null){
			if(cacheable) {
				CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
			}
			// The callback runs on whatever thread ran this job.
			callback.finished(this);
		}
				
	}

}
