/*
 * Fetches a bitmap for an ImageView at a target width and height and reports it through a
 * Callback. run first checks that the view's tag still equals this job's URL and that the fragment
 * is alive and attached. It then tries the in-memory thumbnail cache, then a JPEG file in the app
 * cache directory, and then the network, either through an image proxy or directly with local
 * downscaling. A bitmap downloaded from the network is written to the cache file when settings
 * allow. Every bitmap that is loaded is put into the memory cache when cacheable is set, before
 * finished is called. setFromCache and setFromCacheRecycle put the cached bitmap into the view and
 * tag the view with the URL.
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
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;

import com.lorverio.android.cache.CacheHelper;
import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.BasicFragment;
import com.galreza.brilliance.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class FragmentLoadImageJob implements Runnable {

    /**
     * Only returned by getKey. run never reads it.
     */
    protected Object key;
    protected String url;
    protected Bitmap bitmap;
    protected ImageView imageView;
    /**
     * Only finished is ever called, by run and by Notify.
     */
    protected Callback<FragmentLoadImageJob> callback;
    /**
     * Target height in pixels. Together with width, a non-positive value turns off scaling in the
     * direct-download path.
     */
    protected int height;
    protected int width;
    /**
     * When false, the loaded bitmap stays out of the memory cache, although it can still be
     * written to the disk cache file.
     */
    protected boolean cacheable;
    protected BasicFragment fragment;
    /**
     * Names both the memory-cache entry and the file in the cache directory, so a disk hit and a
     * memory hit refer to the same image at the same size.
     */
    protected String cacheKey;

    public FragmentLoadImageJob(Object key, BasicFragment fragment, final ImageView imageView, String url, Callback<FragmentLoadImageJob> callback, int width, int height, boolean cacheable){
        this.imageView = imageView;
        this.url = url;
        this.key = key;
        this.callback = callback;
        this.fragment = fragment;
        this.height= height;
        this.width = width;
        this.cacheable = cacheable;
        // Example: height 100 and width 200 give img.100.200.<url hash>.jpg. url must be non-null,
        // because hashCode is called here.
        this.cacheKey= "img."+height+"."+width+"."+url.hashCode()+".jpg";
    }

    /**
     * False when the view is untagged or was tagged for another URL after this job was created.
     * run uses this to drop stale jobs.
     */
    public boolean tagsMatch(){
        return url.equals(imageView.getTag());
    }

    /**
     * Sets a drawable over the cached bitmap, which may be null, and tags the view so that a later
     * run passes tagsMatch. Returns true when nothing usable was cached, meaning a load is still
     * needed.
     */
    public boolean setFromCache(){
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(url);
        return b == null || b.isRecycled();
    }

    /**
     * Same contract and result as setFromCache, but it also recycles the bitmap that the view
     * showed before.
     */
    public boolean setFromCacheRecycle(){

        // Taken before the swap; afterwards the view no longer holds the old drawable.
        Drawable d = imageView.getDrawable();
        
        Bitmap b = getFromCache();
        imageView.setImageDrawable(new AstrientBitmapDrawable(b));
        imageView.setTag(url);

        try {
            // Only AstrientBitmapDrawable bitmaps are recycled, and never the one just set. Any
            // failure here is logged only.
            if (d instanceof AstrientBitmapDrawable) {
                BitmapDrawable bd = (BitmapDrawable) d;
                Bitmap bm = bd.getBitmap();
                if (bm != null && bm != b) {
                    bm.recycle();
                }
            } 
        } catch (Exception e){
            Log.e("TGA", "recycle", e);
        }

        return b == null || b.isRecycled();

    }

    /**
     * A recycled bitmap in the cache is treated as a miss, so callers get either null or a bitmap
     * they can draw.
     */
    public Bitmap getFromCache(){
        Bitmap b = null;

        b = (Bitmap) CacheHelper.THUMBNAILS.get(cacheKey);

        if (b != null && b.isRecycled()) {
            b = null;
        }

        return b;
    }

    /**
     * Does blocking file and network I/O. It returns without a callback when the view was
     * re-tagged, when the fragment is dead or detached, or when no bitmap could be loaded.
     */
    public void run(){

        if (this.tagsMatch()) {

            if (!fragment.dead) {
                FragmentActivity activity = fragment.getActivity();
                if (activity != null) {
                    // A memory hit skips all I/O, but it still goes through the put and the
                    // callback below.
                    bitmap = this.getFromCache();
                    if (bitmap == null){

                        try {

                            Context context = activity;

                            // The cache file's name matches the memory-cache key, so both caches
                            // share one naming scheme.
                            File cacheDir = imageView.getContext().getCacheDir();
                            File cacheFile = new File(cacheDir, cacheKey);

                            if (cacheFile.exists()) {
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // These options allow the decoder to purge pixel memory; newer
                                // platform releases ignore them.
                                options.inPurgeable = true;
                                options.inInputShareable = true;

                                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath(), options);
                            }

                            // A missing or undecodable cache file falls through to the network.
                            if (bitmap == null) {
                                // The proxy setting, false by default, chooses between resizing on
                                // the proxy server and downloading directly with local scaling.
                                boolean proxy = Session.getSettings(fragment.getActivity()).getBoolean("proxy", false);
                                if (proxy) {
                                    // The proxy receives the URL-encoded source address plus the
                                    // target width and height, and is asked for a JPEG.
                                    String imageUrl = "http://www.imageproxy.example/imageproxy?key=PROXY_KEY&f=JPEG&u="+URLEncoder.encode(url)+"&w="+width+"&h="+height;
                                    HttpURLConnection conn = null;
                                    try {
                                        URL u = null;
                                        // These two relative placeholder paths are fetched from
                                        // one fixed absolute URL instead, without the proxy.
                                        if (url.equals("/graphics/userpic.png") || url.equals("/graphics/nouserphoto.jpg")) {
                                            u = new URL("http://500px.com/graphics/userpic.png");
                                        } else {
                                            u = new URL(imageUrl);
                                        }
                                        conn = (HttpURLConnection) u.openConnection();
                                        conn.connect();

                                        bitmap = BitmapFactory.decodeStream(conn.getInputStream());

                                        // Disk caching is controlled by the key cacahe.enabled,
                                        // which defaults to true. The JPEG quality comes from
                                        // cache.quality, which defaults to 75.
                                        if (bitmap != null && Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
                                            FileOutputStream fos = null;
                                            try {
                                                int quality = Session.getSettings(context).getInt("cache.quality", 75);
                                                fos = new FileOutputStream(cacheFile);
                                                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                                            } finally {
                                                fos.close();
                                            }
                                        }

                                    } finally {
                                        // The connection is released whether decoding succeeded or
                                        // threw.
                                        if (conn != null) {
                                            conn.disconnect();
                                        }
                                    }


                                } else {
                                    // The default is 1. Value 1 decodes at ARGB_8888 with a retry.
                                    // Value 2 scales through a filtered canvas. Every value other
                                    // than 2 scales with an unfiltered createScaledBitmap.
                                    String scaler = Session.getSettings(context).getString("scaler", "1");

                                    HttpURLConnection conn = null;
                                    try {
                                        URL u = null;
                                        if (url.equals("/graphics/userpic.png") || url.equals("/graphics/nouserphoto.jpg")) {
                                            u = new URL("http://500px.com/graphics/userpic.png");
                                        } else {
                                            u = new URL(url);
                                        }
                                        conn = (HttpURLConnection) u.openConnection();
                                        conn.connect();


                                        if ("1".equals(scaler)) {
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                                            try {
                                                bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, options);
                                            } catch (Throwable t) {
                                                // Any failure, out-of-memory included, leads to a
                                                // garbage collection and a second download decoded
                                                // at RGB_565. RGB_565 uses two bytes per pixel
                                                // instead of four.
                                                Runtime.getRuntime().gc();
                                                // The first stream is spent, so the retry reads a new one.
                                                conn.disconnect();
                                                conn = (HttpURLConnection) u.openConnection();
                                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                                bitmap = BitmapFactory.decodeStream(conn.getInputStream(), null, options);
                                            }
                                        } else {
                                            bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                                        }


                                        if (bitmap != null) {

                                            // Scaling happens only when both target dimensions are
                                            // positive.
                                            if (height > 0 && width > 0) {
                                                float dH = 1.0f * height / bitmap.getHeight();
                                                float dW = 1.0f * width / bitmap.getWidth();
                                                // The larger ratio keeps both sides at least as
                                                // large as the target, so the image covers it.
                                                // Example: a 1000x500 image with a 200x200 target
                                                // gives dH 0.4, dW 0.2, scale 0.4, and a 400x200
                                                // result.
                                                float scale =  Math.max(dH, dW);
                                                // Only shrinks the image. A scale of 1 or more keeps
                                                // the bitmap as decoded.
                                                if (scale < 1.0f) {
                                                    int newH = Math.round(bitmap.getHeight() * scale);
                                                    int newW = Math.round(bitmap.getWidth() * scale);
                                                    if ("2".equals(scaler)) {
                                                        Bitmap scaledBitmap = Bitmap.createBitmap (newW, newH, Bitmap.Config.ARGB_8888);

                                                        float ratioX = newW / (float) bitmap.getWidth();
                                                        float ratioY = newH / (float) bitmap.getHeight();
                                                        float middleX = newW / 2.0f;
                                                        float middleY = newH / 2.0f;

                                                        Matrix scaleMatrix = new Matrix();
                                                        // Scaling about the centre and drawing the source
                                                        // centred on that point maps it exactly onto 0..newW
                                                        // and 0..newH. For example, a 1000-wide source at
                                                        // ratio 0.4 spans 200 plus or minus 200.
                                                        scaleMatrix.setScale(ratioX, ratioY, middleX, middleY);

                                                        Canvas canvas = new Canvas(scaledBitmap);
                                                        canvas.setMatrix(scaleMatrix);
                                                        canvas.drawBitmap(bitmap, middleX - bitmap.getWidth() / 2, middleY - bitmap.getHeight() / 2, new Paint(Paint.FILTER_BITMAP_FLAG));
                                                        // Frees the full-size source at once, because only
                                                        // the scaled copy is kept.
                                                        bitmap.recycle();
                                                        bitmap = scaledBitmap;
                                                    } else {
                                                        // With filter set to false the result is sampled
                                                        // without smoothing.
                                                        bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, false);
                                                    }
                                                }
                                            }

                                            // The file stores the scaled bitmap, so a later disk
                                            // hit returns it at this size without scaling again.
                                            if (Session.getSettings(context).getBoolean("cacahe.enabled", true)) {
                                                FileOutputStream fos = null;
                                                try {
                                                    int quality = Session.getSettings(context).getInt("cache.quality", 75);
                                                    fos = new FileOutputStream(cacheFile);
                                                    bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
                                                } finally {
                                                    fos.close();
                                                }
                                            }
                                        }




                                    } finally {
                                        if (conn != null) {
                                            conn.disconnect();
                                        }
                                    }
                                }
                            }

                        } catch (Throwable e) {
                            // Every error, network and out-of-memory included, is only logged.
                            // bitmap may then stay null, and the check below skips the callback.
                            Log.e(this.getClass().getName(), "run", e);
                        }

                    }


                    // Memory hits, disk hits and downloads all end up here. When loading fails
                    // nothing is reported, because run never calls started or failed.
                    if (bitmap != null && !bitmap.isRecycled()) {
                        if (cacheable) {
                            CacheHelper.THUMBNAILS.put(cacheKey, bitmap);
                        }

                        // Called on whichever thread is running this job.
                        callback.finished(this);
                    }
                }
            }
        }

    }

    public ImageView getImageView() {
        return imageView;
    }

    public Callback<FragmentLoadImageJob> getCallback() {
        return callback;
    }

    public Object getKey() {
        return key;
    }

    public String getUrl() {
        return url;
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

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Runnable that calls finished for the outer job, so the callback runs on whatever thread
     * executes this Runnable.
     */
    class Notify implements Runnable {

        public void run() {
            callback.finished(FragmentLoadImageJob.this);
        }

    }
}
