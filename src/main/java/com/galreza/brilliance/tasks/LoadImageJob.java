/*
 * A Runnable that loads an image for an ImageView through three layers: the in-memory thumbnail
 * cache, a JPEG file in the app cache directory, and the network. The work runs only while the
 * view's tag still equals this job's URL and the activity is alive and not finishing, so a view
 * reused for another URL drops the old load; setFromCache and setFromCacheRecycle set that tag. On
 * success the bitmap may be stored in memory and the callback is told. The getters expose the
 * job's state to that callback.
 */
package com.galreza.brilliance.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class LoadImageJob implements Runnable {
	protected Object key;
	protected ImageView imageView;
	protected String url;
	protected Callback<LoadImageJob> callback;
	protected BasicActivity context;
	protected String cacheKey;
	protected Bitmap bitmap;
	protected int width;
	protected int height;
	protected boolean cacheable;

	public LoadImageJob(Object key, BasicActivity context,
			ImageView imageView, String url,
			Callback<LoadImageJob> callback, int width, int height, boolean cacheable) {
		this.imageView = imageView;
		this.url = url;
		this.key = key;
		this.callback = callback;
		this.context = context;
		this.height = height;
		this.width = width;
		this.cacheable = cacheable;
		// Size is part of the key, so one URL at different sizes gets separate entries; for
		// example, height 100, width 200 and URL hash 12345 give img.100.200.12345.jpg.
		cacheKey = "img." + height + "." + width + "." + url.hashCode() + ".jpg";
	}
	
	public boolean tagsMatch(){
		// A missing tag never equals the URL, so the check is false.
		return url.equals(imageView.getTag());
	}

	public boolean setFromCache() {
		Bitmap b = getFromCache();
		// The drawable is set even when b is null, so a miss clears the view; true comes back only
		// for a usable bitmap.
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		return b != null && !b.isRecycled();
	}
	
	/**
	 * Like setFromCache, but it recycles the bitmap of the drawable it replaces, unless that is the
	 * cached one it sets. That bitmap must not be in use anywhere else, because recycle frees its
	 * pixels.
	 */
	public boolean setFromCacheRecycle() {
		Drawable d = imageView.getDrawable();
		Bitmap b = getFromCache();
		imageView.setImageDrawable(new AstrientBitmapDrawable(b));
		imageView.setTag(url);
		try{
			if(d instanceof AstrientBitmapDrawable){
				BitmapDrawable bd = (BitmapDrawable) d;
				Bitmap bm = bd.getBitmap();
				// Skipping b avoids recycling the bitmap that was just put on the view.
				if(bm != null && bm != b) bm.recycle();
			}
		}catch(Exception ex){
			// A recycle failure is only logged, because the view has already been updated.
			Log.e("TGA", "recycle", ex);
		}
		return b != null && !b.isRecycled();
	}
	
	public Bitmap getFromCache(){
		Bitmap b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);
		// Recycled entries count as missing, so callers load the image again.
		if(b == null || b.isRecycled()){
			b = null;
		}
		return b;
	}

	@Override
	public void run() {
		// Skips the work when the view now shows another URL or the activity is going away.
		if(tagsMatch() && !context.dead && !context.isFinishing()){
			bitmap = getFromCache();
			if (bitmap == null || bitmap.isRecycled()) {
				HttpURLConnection conn = null;
				try {
					File cacheDir = imageView.getContext().getCacheDir();
		        	File cacheFile = new File(cacheDir, cacheKey);
		        	if(cacheFile.exists()){
		        		BitmapFactory.Options options = new BitmapFactory.Options();
		        		options.inPurgeable = true;
		        		options.inInputShareable = true; // Tells the VM it can reclaim the memory if necessary
		        		bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
		        	}
					if(bitmap == null){
						// Proxy mode is off by default; the proxy is asked for the target width
						// and height, so its result is not scaled again here.
						boolean proxy = Session.getSettings(context).getBoolean("proxy", false);
						if(proxy){
							String imageUrl = "http://www.imageproxy.example/imageproxy?key=YOUR_PROXY_KEY&f=JPEG&u=" + URLEncoder.encode(url) + "&w=" + width + "&h=" + height;
							try {
								// These two placeholder paths are relative, so both are swapped
								// for a single absolute default image URL.
								conn = (HttpURLConnection) new URL((url.equals("/graphics/userpic.png") || url.equals("/graphics/nouserphoto.jpg"))?"http://500px.com/graphics/userpic.png":imageUrl).openConnection();
								conn.connect();
								bitmap = BitmapFactory.decodeStream(conn.getInputStream());
								if(bitmap != null){
									if(Session.getSettings(context).getBoolean("cacahe.enabled", true)){
										FileOutputStream fos = null;
										try{
											// The default quality here is 75, unlike 80 in
											// LoadFileJob.
											int cacheQuality = Session.getSettings(context).getInt("cache.quality", 75);
											fos = new FileOutputStream(cacheFile);
							        		bitmap.compress(Bitmap.CompressFormat.JPEG, cacheQuality, fos);
					    	        	}finally{
					    	        		fos.close();
					    	        	}
									}
								}
							} finally {
								if(conn != null) conn.disconnect();
							}
						}else{
							// With scaler "1", decoding is at ARGB_8888 with an RGB_565 retry; "2"
							// scales through a canvas; any other value uses a plain decode and
							// createScaledBitmap.
							String scaler = Session.getSettings(context).getString("scaler", "1");
							try {
								conn = (HttpURLConnection) new URL((url.equals("/graphics/userpic.png") || url.equals("/graphics/nouserphoto.jpg"))?"http://500px.com/graphics/userpic.png":url).openConnection();
								conn.connect();
								if ("1".equals(scaler)) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									try{
										bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, options);
									}catch(Throwable t){
										Runtime.getRuntime().gc();
										// The first stream is spent, so the retry reads a new one.
										conn.disconnect();
										conn = (HttpURLConnection) conn.getURL().openConnection();
										// RGB_565 uses 2 bytes per pixel instead of 4, halving the
										// memory of the retry.
										options.inPreferredConfig = Bitmap.Config.RGB_565;
										bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, options);
									}
								} else {
									bitmap = BitmapFactory.decodeStream(conn.getInputStream());
								}
								
								if(bitmap != null){
									if(height > 0 && width > 0){
										float dH = (height / ((float) bitmap.getHeight()));
										float dW = (width / ((float) bitmap.getWidth()));
										// Same rule as in LoadFileJob: the larger ratio, shrink
										// only, and the aspect ratio is kept.
										float scale = Math.max(dH, dW);
										if(scale < 1){
											int newH = Math.round(bitmap.getHeight() * scale);
											int newW = Math.round(bitmap.getWidth() * scale);
											if ("2".equals(scaler)) {
												Bitmap scaledBitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
												float ratioX = newW / (float) bitmap.getWidth();
												float ratioY = newH / (float) bitmap.getHeight();
												float middleX = newW / 2.0f;
												float middleY = newH / 2.0f;

												Matrix scaleMatrix = new Matrix();
												// Scaling about the centre maps the centred original
												// exactly onto the new bitmap. For example, 1000x800
												// to 200x160 gives ratio 0.2 and middle (100,80).
												// The original is drawn from (-400,-320), and x =
												// 100 + 0.2 * (-400 - 100) = 0.
												scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

												Canvas canvas = new Canvas(scaledBitmap);
												canvas.setMatrix(scaleMatrix);
												// FILTER_BITMAP_FLAG smooths the scaled pixels,
												// unlike createScaledBitmap with filtering off in
												// the other branch.
												canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
												// Only the scaled copy is kept, so the original's
												// pixels are freed at once.
												bitmap.recycle();
												bitmap = scaledBitmap;
											} else {
												bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
											}
										}
									}
									if(Session.getSettings(context).getBoolean("cacahe.enabled", true)){
										FileOutputStream fos = null;
										try{
											int cacheQuality = Session.getSettings(context).getInt("cache.quality", 75);
											fos = new FileOutputStream(cacheFile);
							        		bitmap.compress(Bitmap.CompressFormat.JPEG, cacheQuality, fos);
					    	        	}finally{
					    	        		fos.close();
					    	        	}
									}
								}
							} finally {
								if(conn != null) conn.disconnect();
							}
						}
					}
				}catch(Throwable t) {
					// After a failure the bitmap may be null, and then the callback is skipped.
					Log.e(getClass().getName(), "run", t);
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
	
	

	public ImageView getImageView() {
		return imageView;
	}

	public Callback<LoadImageJob> getCallback() {
		return callback;
	}

	public Object getKey() {
		return key;
	}

	public String getUrl() {
		return url;
	}

	public Context getContext() {
		return context;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isCacheable() {
		return cacheable;
	}

	/**
	 * Null until run has found or loaded a bitmap.
	 */
	public Bitmap getBitmap() {
		return bitmap;
	}
}
