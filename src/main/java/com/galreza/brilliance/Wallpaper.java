/*
 * Runs a live wallpaper that downloads photos from a remote photo service into a private cache
 * directory and shows them on the home screen, stepping through them on double-tap. onCreate
 * prepares the cache directory, a shared thread pool and the sort order, and onCreateEngine picks
 * one of two engines from an estimated screen diagonal. Both engines share the cache directory,
 * the executor, the page counter and the main-thread handler. fetchImage runs on the pool,
 * requests a page of photos for the source chosen in preferences, and writes them as numbered JPEG
 * files whose names wrap around; swapImage picks the next or previous cached file and drawFrame
 * renders it. A double-tap in a strip at the top centre copies the shown file to external storage;
 * a double-tap elsewhere steps through the files in the direction of the tapped half and starts a
 * fetch if none is running.
 */
package com.galreza.brilliance;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import com.lorverio.android.util.Dates;
import com.lorverio.android.util.FileUtil;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.SearchResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Acts as the rejection handler of its own pool, so tasks submitted after the pool is shut down
 * are rerouted instead of throwing.
 */
public class Wallpaper extends WallpaperService  implements
		RejectedExecutionHandler {

	public static final String SHARED_PREFS_NAME = "wallpapersettings";

	/**
	 * Cache shared by both engines; files are named "<index>.jpg", with the index cycling below
	 * the engine's maxFiles, and their listing order is the playback order.
	 */
	private File wallpaperDir;

	/**
	 * Next page to request. It is advanced on every request and reset to 0 when a page comes back
	 * empty or a fetch throws, so paging restarts from the beginning once results run out.
	 */
	private int pageNumber = 0;

	/**
	 * Photos per request for the parallax engine only; the tablet engine works out its own count.
	 */
	private int pageSize = 1;

	/**
	 * Bound to the looper of the thread that creates the service; gesture callbacks post swaps and
	 * fade frames through it.
	 */
	private Handler handler = new Handler();

	/**
	 * Because the LinkedBlockingQueue is unbounded, the pool never grows past its single core
	 * thread, so fetches, swaps and saves submitted here run one at a time in submission order.
	 */
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 3, 300L,
			TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

	/**
	 * Read only in onCreate, so a later change to the setting takes effect only when the service
	 * is created again.
	 */
	private String sort;

	@Override
	public void onCreate() {
		super.onCreate();

		// getDir returns a directory inside the app's data area and creates it when absent.
		wallpaperDir = this.getDir("wallpapers", Context.MODE_WORLD_READABLE);
		wallpaperDir.mkdirs();

		// Without this, the default policy would throw RejectedExecutionException for tasks
		// submitted after onDestroy.
		executor.setRejectedExecutionHandler(this);

		SharedPreferences settings = Session.getSettings(this);

		sort = settings.getString("sort", "created_at");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Interrupts the running task and drops queued ones. The field still holds this pool, so
		// later execute calls reach rejectedExecution.
		executor.shutdownNow();
	}

	/**
	 * With an unbounded queue, a task is rejected only once the pool is shut down, as onDestroy
	 * does. The field then takes a new pool, which runs the task.
	 */
	@Override
	public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) {
		// While the pool is still live, the rejected task is dropped.
		if (!(pool.isShutdown() || pool.isTerminated())) {
			if (pool.getQueue().remainingCapacity() == 0) {

			}
		} else {
			// Same settings as the field initializer. The handler is registered again so that a
			// later shutdown repeats this recovery.
			executor = new ThreadPoolExecutor(1, 3, 300L,
					TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			executor.setRejectedExecutionHandler(this);
			executor.execute(task);
		}

	}

	/**
	 * Estimates the screen diagonal in inches from the pixel size over the density, using integer
	 * division. For example, 1280x800 at 160 dpi gives 8 and 5, and sqrt(89) ≈ 9.4 counts as a
	 * tablet; 1920x1080 at 480 dpi gives 4 and 2, and sqrt(20) ≈ 4.5 does not.
	 */
	private boolean isTablet() {
		boolean returnValue = false;
		try {

			DisplayMetrics display = getResources().getDisplayMetrics();

			int width = display.widthPixels;
			int height = display.heightPixels;

			width = display.widthPixels / display.densityDpi;
			height = display.heightPixels / display.densityDpi;

			double inch = Math.sqrt((width * width) + (height * height));
			if (inch >= 6.5) {
				returnValue = true;
			}
		} catch (Throwable t) {
			// Any failure answers false, which selects the parallax engine.
			Log.e("WALLPAPER", "istablet", t);
		}

		return returnValue;
	}

	@Override
	public Engine onCreateEngine() {
		// Each wallpaper instance gets its own engine, but all of them share the service's cache,
		// pool and page counter.
		return isTablet() ? new TabletEngine() : new ParallaxEngine();
	}

	/**
	 * Shows one cached file, scaled to cover the screen and centred, and fades it in each time a
	 * new file is picked. New downloads start only at creation or on a double-tap.
	 */
	class TabletEngine extends Engine implements
			OnSharedPreferenceChangeListener {
		/**
		 * Makes overlapping swapImage calls from the main thread and the pool skip instead of
		 * running together.
		 */
		private final AtomicBoolean swapping = new AtomicBoolean();

		/**
		 * Set while fetchImage works, so that taps and the fetch itself do not start a second
		 * download on top of a running one.
		 */
		private boolean running;

		/**
		 * Alpha of the last frame drawn. Any value other than 255 makes drawFrame post itself
		 * again, which drives the fade.
		 */
		private int alpha;

		/**
		 * Starts at -1, so the first forward swap selects index 0.
		 */
		private int drawCount = -1;

		/**
		 * Counts saved downloads; taken modulo maxFiles it names the file, so the 21st download
		 * overwrites 0.jpg.
		 */
		private int fetchCount = 0;

		/**
		 * Upper bound on cached files, and also the fill target for each fetch.
		 */
		private int maxFiles = 20;

		private long mDuration = 1000;

		/**
		 * Uptime at which the current file was picked; the fade is measured from this moment.
		 */
		private long mStartTimeMillis;

		/**
		 * True steps forward through the listing and false steps backward; set by the side of a
		 * double-tap.
		 */
		private boolean direction = true;

		private GestureDetector gestureDetector = new GestureDetector(
				new SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent event) {
						try {
							DisplayMetrics display = getResources()
									.getDisplayMetrics();
							int width = display.widthPixels;
							int height = display.heightPixels;
							Point screenCenter = new Point(width >> 1,
									height >> 1);
							int tapX = Math.round(event.getRawX());
							int tapY = Math.round(event.getRawY());
							Point tapLocation = new Point(tapX, tapY);

							// The save zone is the middle fifth of the width and the top 100
							// pixels. For example, a width of 1280 gives x from 512 to 768;
							// Rect.contains excludes the right and bottom edges.
							int fifth = width / 5;
							Rect tapZone = new Rect(fifth * 2, 0, fifth * 3, 100);
							if (currentFile != null
									&& tapZone.contains(tapX, tapY)) {
								if (currentFile != null) {
									// The toast appears right away, whether or not the copy on the
									// pool later succeeds.
									executor.execute(mSave);
									Toast.makeText(
											Wallpaper.this,
											getString(R.string.saved),
											Toast.LENGTH_SHORT).show();
								}
							} else {

								// A tap on the right half steps backward and a tap on the left
								// half steps forward.
								if (tapLocation.x > screenCenter.x) {
									direction = false;
								} else {
									direction = true;
								}

								// Posted to the handler, so this swap and its drawing run on the
								// main thread rather than waiting behind a download on the pool.
								handler.post(mSwapImage);

								if (!running) {
									executor.execute(mFetchImages);
								}
							}

						} catch (Throwable t) {
							Log.e(this.getClass().getName(), "onDoubleTap", t);
						}
						return true;
					}
				});

		private final Runnable mSwapImage = new Runnable() {

			@Override
			public void run() {
				swapImage();
			}
		};

		private final Runnable mFetchImages = new Runnable() {
			@Override
			public void run() {
				fetchImage();
			}
		};

		private final Runnable mDraw = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		private final Runnable mSave = new Runnable() {
			@Override
			public void run() {
				try {

					// The copy is named by time of day followed by the date, so two saves within
					// the same second target the same name.
					File savedWallpaperFolder = new File(Session.externalDir,
							"Saved Wallpapers");
					savedWallpaperFolder.mkdirs();
					String format = Dates.format(new Date(), "HHmmssyyyyMMdd");
					File savedWallpaper = new File(savedWallpaperFolder,
							format + ".jpg");
					FileUtil
							.copyFile(currentFile, savedWallpaper, 4096, true);
				} catch (Throwable t) {
					Log.e(this.getClass().getName(), t.getMessage(), t);
				}
			}
		};

		/**
		 * The only preference keys this engine reads are "source" and "upscaling".
		 */
		private SharedPreferences mPrefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		private File currentFile;

		private Bitmap defaultBitmap;

		private Bitmap currentImage;

		TabletEngine() {
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Passing a null key matches neither branch of the listener, so construction does not
			// clear the cache.
			onSharedPreferenceChanged(mPrefs, null);
			// The bundled image is shown until a downloaded file is swapped in; fetchImage
			// compares against this reference to decide whether to swap at once.
			defaultBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.dpaper);
			currentImage = defaultBitmap;

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {

			// Cached files came from the old source or were made under the old scaling setting, so
			// a change to either key empties the directory and recreates it.
			if ("source".equals(key) || "upscaling".equals(key)) {
				for (File f : wallpaperDir.listFiles()) {
					f.delete();
				}
				wallpaperDir.delete();
				wallpaperDir.mkdirs();
			}
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);

			// The pool runs one task at a time, so this swap runs only after the fetch finishes
			// and sees the newly written files.
			executor.execute(mFetchImages);
			executor.execute(mSwapImage);
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);

			// Clearing the image makes getCurrentImage decode and rescale currentFile for the new
			// size. While no file has been picked yet, the image stays null and the frame draws
			// nothing.
			currentImage = null;

			drawFrame();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Decodes currentFile once, without density scaling, and caches the result until swapImage
		 * or a surface change clears it. The scale is the larger of the two ratios, so both sides
		 * reach at least the screen size. For example, a 1280x800 screen and a 2048x1365 photo
		 * give sx 0.625, sy ≈ 0.586 and a 1280x853 result. With upscaling off the scale is capped
		 * at 1, so small photos keep their native size.
		 */
		private Bitmap getCurrentImage() {

			try {
				if ((currentImage == null) && (currentFile != null)) {

					Options options = new Options();
					options.inPreferredConfig = Config.ARGB_8888;
					options.inScaled = false;
					Bitmap bitmap = BitmapFactory.decodeFile(
							currentFile.getPath(), options);
					if (bitmap != null) {
						DisplayMetrics display = getResources()
								.getDisplayMetrics();
						int width = display.widthPixels;
						int height = display.heightPixels;
						boolean upscaling = mPrefs.getBoolean("upscaling", true);

						double sx = width / (1.0 * bitmap.getWidth());
						double sy = height / (1.0 * bitmap.getHeight());
						double scale = Math.max(sx, sy);
						if (!upscaling) {
							scale = scale > 1.0 ? 1 : scale;
						}

						int newHeight = (int) Math.round(bitmap.getHeight()
								* scale);

						int newWidth = (int) Math.round(bitmap.getWidth()
								* scale);

						// An exact scale of 1 reuses the decoded bitmap and skips the copy.
						if (scale == 1.0) {
							currentImage = bitmap;
						} else {
							Bitmap scaledBitmap = Bitmap.createBitmap(newWidth,
									newHeight, Config.ARGB_8888);
							float ratioX = newWidth / (float) bitmap.getWidth();
							float ratioY = newHeight
									/ (float) bitmap.getHeight();
							float middleX = newWidth / 2.0f;
							float middleY = newHeight / 2.0f;

							// Scaling about the target's centre maps the source, placed with its
							// centre at that point, onto the whole new bitmap: a left edge at
							// middleX - w/2 lands at middleX - newWidth/2, which is 0.
							Matrix scaleMatrix = new Matrix();
							scaleMatrix.setScale(ratioX, ratioY, middleX,
									middleY);

							Canvas canvas = new Canvas(scaledBitmap);
							canvas.setMatrix(scaleMatrix);
							canvas.drawBitmap(bitmap, middleX
									- bitmap.getWidth() / 2, middleY
									- bitmap.getHeight() / 2, new Paint(
									Paint.FILTER_BITMAP_FLAG));
							// The source pixels are no longer needed once the scaled copy is
							// drawn.
							bitmap.recycle();

							currentImage = scaledBitmap;
						}
					}
				}

			} catch (Throwable t) {
				Log.e(this.getClass().getName(), t.getMessage(), t);
			}

			return currentImage;
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			DisplayMetrics display = getResources().getDisplayMetrics();
			int width = display.widthPixels;
			int height = display.heightPixels;

			Canvas c = null;
			try {
				Bitmap actualBitmap = getCurrentImage();
				c = holder.lockCanvas();
				if (c != null) {
					// With no bitmap, alpha is left at 255 so the redraw loop stops. For the
					// default bitmap, mStartTimeMillis is still 0 before the first swap, so the
					// fraction below clamps to 1 and it draws fully opaque.
					if ((actualBitmap == null)
							|| (actualBitmap == defaultBitmap)) {
						alpha = 255;
					}

					if (actualBitmap != null) {
						Paint mEndPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
						// fade in over mDuration milliseconds
						float alphaFraction = Math
								.min(
										(float) (SystemClock.uptimeMillis() - mStartTimeMillis)
												/ mDuration, 1.0f);

						// For example, 250 ms into a 1000 ms fade gives a fraction of 0.25 and an
						// alpha of 63.
						alpha = (int) (0.0f + 255.0f * alphaFraction);

						mEndPaint.setAlpha(alpha);
						// An arithmetic shift centres the image and floors negative values. An
						// 853-pixel-high image on an 800-pixel screen gives (800 - 853) >> 1 =
						// -27, cropping equally top and bottom.
						int x = (width - actualBitmap.getWidth()) >> 1;
						int y = (height - actualBitmap.getHeight()) >> 1;
						c.drawBitmap(actualBitmap, x, y, mEndPaint);
					}
				}
			} catch (Throwable t) {
				Log.e(this.getClass().getName(), t.getMessage(), t);
			} finally {
				if (c != null) {
					holder.unlockCanvasAndPost(c);
				}
			}

			// Reposts until the fade fraction reaches 1; each repost lands on the main-thread
			// handler.
			if (alpha != 255) {
				handler.post(mDraw);
			}

		}

		void swapImage() {
			if (swapping.compareAndSet(false, true)) {
				try {
					// get a list of files

					File[] files = wallpaperDir.listFiles();
					// An empty cache leaves the current image in place.
					if (files.length == 0) {
						return;
					}
					if (direction) {
						// Forward steps grow without bound and the modulo below maps them to an
						// index. Backward steps wrap from -1 to the last index; with 5 files, 0
						// goes to -1 and then to 4.
						drawCount++;
					} else {
						drawCount--;
						if (drawCount < 0) {
							drawCount = files.length - 1;
						}
					}

					// File.listFiles makes no promise about order, so the cycle follows whatever
					// order the listing returns. The modulo also copes with a cache that has
					// shrunk below drawCount.
					currentFile = files[drawCount % files.length];

					// These three resets make drawFrame decode the new file and fade it in from
					// transparent.
					currentImage = null;

					mStartTimeMillis = SystemClock.uptimeMillis();

					alpha = 0;

					drawFrame();

				} catch (Throwable t) {
					Log.e(this.getClass().getName(), t.getMessage(), t);
				} finally {
					// Released in finally, so an early return or an exception does not leave swaps
					// blocked.
					swapping.set(false);
				}
			}
		}

		/**
		 * The "source" preference holds a bookmark id as text, with "-1" as the default. A value
		 * that is not a number throws here, and the outer catch then resets paging.
		 */
		void fetchImage() {
			try {

				String source = mPrefs.getString("source", "-1");
				Long luid = Long.parseLong(source);
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord
						.getDao(Wallpaper.this);
				if (!running) {
					running = true;
					Photo[] photos = null;

					String[] fileNames = wallpaperDir.list();
					int count = fileNames == null ? 0 : fileNames.length;

					// Requests enough photos to fill the cache, but at least one. With 12 of 20
					// files cached it asks for 8; with a full cache it asks for 1.
					int imageCountToFetch = maxFiles - count;

					StreamResponse r = null;
					SearchResponse resp = null;

					imageCountToFetch = Math.max(imageCountToFetch, 1);

					// Dispatch: with no bookmark, the "editors" stream; a negative user id with a
					// FEATURES entry gives that feature's stream; SEARCH_CATEGORY gives a category
					// listing; any other negative id gives a text search on the name; a
					// non-negative id gives that user's stream.
					BookmarkRecord record = dao.get(luid);
					if (record == null) {
						r = Service.instance.getStream("editors",
								(pageNumber++), imageCountToFetch, 4, sort);
						photos = r.getPhotos();
					} else {
						if (record.getUserId() < 0) {
							Tuple<Integer, String, String> tuple = Session.FEATURES
									.get(record.getUserId());
							if (tuple != null) {
								String fullCategories = record.getName();

								String stub = tuple.second + ",";

								// Names take the form "label, main, sub", where "All" means no
								// main category and "None" means no subcategory; "label,
								// Landscapes, None" yields main "Landscapes" and sub null. A name
								// with fewer than three parts throws, and the outer catch turns
								// that into a page reset.
								if (fullCategories.startsWith(stub)) {
									String[] splits = fullCategories
											.split(", ");
									String mainCategory = "All"
											.equals(splits[1]) ? null
											: splits[1];
									String subCategory = "None"
											.equals(splits[2]) ? null
											: splits[2];
									r = Service.instance.getStream(tuple.first,
											mainCategory, subCategory,
											(pageNumber++), imageCountToFetch,
											4, sort);
								} else {
									r = Service.instance.getStream(
											tuple.first, (pageNumber++),
											imageCountToFetch, 4, sort);
								}
								photos = r.getPhotos();
							} else {
								if (record.getUserId() == Session.SEARCH_CATEGORY) {
									r = Service.instance
											.getCategory(
													record.getName(),
													(pageNumber++),
													imageCountToFetch, 4, sort);
									photos = r.getPhotos();
								} else {
									resp = Service.instance.find(record
											.getName(), (pageNumber++),
											imageCountToFetch, 4, sort);
									photos = resp.getPhotos();
								}
							}
						} else {
							r = Service.instance.getUserStream(
									record.getUserId(), (pageNumber++),
									imageCountToFetch, 4, sort);
							photos = r.getPhotos();
						}
					}

					// An empty page sends the next fetch back to page 0.
					if ((photos == null) || (photos.length == 0)) {
						pageNumber = 0;
					} else {
						// Each photo is downloaded with its own client, which is shut down
						// afterwards. Only HTTP 200 responses are written, byte for byte, since
						// scaling happens at draw time. Other statuses write nothing and do not
						// advance fetchCount.
						for (int i = 0; i < photos.length; i++) {
							boolean connected = false;
							HttpURLConnection conn = null;
							FileOutputStream fos = null;
							HttpClient httpclient = new DefaultHttpClient();
							try {
								HttpGet get = new HttpGet(photos[i]
										.getImage_url());
								HttpResponse response = httpclient
										.execute(get);
								if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
									HttpEntity httpEntity = response
											.getEntity();
									// For example, a fetchCount of 23 writes 3.jpg, replacing the
									// older file of that name.
									int index = (fetchCount++ % maxFiles);
									File output = new File(wallpaperDir, index
											+ ".jpg");

									fos = new FileOutputStream(output);
									httpEntity.writeTo(fos);

								}
							} finally {
								if (connected) {
									conn.disconnect();
								}
								if (fos != null) {
									fos.close();
								}
								httpclient.getConnectionManager().shutdown();

							}
						}
					}

				}
			} catch (Throwable t) {
				pageNumber = 0;
				Log.e(this.getClass().getName(), t.getMessage(), t);
			} finally {
				// Cleared in finally, so a failed download does not block later fetches.
				running = false;
			}

			// While the bundled image is still shown, the first download is swapped in at once
			// instead of waiting for a tap.
			if (currentImage == defaultBitmap) {
				swapImage();
			}
		}
	}

	/**
	 * Stores each image already scaled to the wallpaper's desired size and pans it sideways as the
	 * launcher scrolls. Images change when the wallpaper becomes visible after refreshRate has
	 * passed; downloads follow downloadRate.
	 */
	class ParallaxEngine extends Engine implements
			OnSharedPreferenceChangeListener {

		/**
		 * The default is one day in milliseconds (86,400,000); the "refreshrate" preference
		 * overrides it.
		 */
		private long refreshRate = 1000 * 60 * 60 * 24;

		/**
		 * The minimum gap between downloads, set only through setDownloadRate.
		 */
		private long downloadRate;

		private int drawCount = -1;

		private int fetchCount = 0;

		private int maxFiles = 15;

		/**
		 * lastSwap and lastDownload are wall-clock times; at 0, the first visibility change
		 * triggers both a swap and a download.
		 */
		private long lastSwap = 0;

		private long lastDownload = 0;

		/**
		 * The latest offset from onOffsetsChanged; drawFrame turns it into a horizontal shift of
		 * the image.
		 */
		private int xPixelOffset;

		private final AtomicBoolean swapping = new AtomicBoolean();

		private boolean running;

		/**
		 * Starting backward makes the first swap wrap from -1 to the last index, so with 15 files
		 * index 14 is shown first.
		 */
		private boolean direction = false;

		private final Runnable mSwapImage = new Runnable() {

			@Override
			public void run() {
				swapImage();
			}
		};

		private final Runnable mFetchImages = new Runnable() {
			@Override
			public void run() {
				fetchImage();
			}
		};

		private GestureDetector gestureDetector = new GestureDetector(
				new SimpleOnGestureListener() {
					@Override
					public boolean onDoubleTap(MotionEvent event) {
						try {
							DisplayMetrics display = getResources()
									.getDisplayMetrics();
							int width = display.widthPixels;
							int height = display.heightPixels;
							Point screenCenter = new Point(width >> 1,
									height >> 1);
							int tapX = Math.round(event.getRawX());
							int tapY = Math.round(event.getRawY());
							Point tapLocation = new Point(tapX, tapY);

							// The save zone is the middle third of the width and the top 100
							// pixels; a width of 720 gives x from 240 to 480.
							int third = width / 3;
							Rect tapZone = new Rect(third * 1, 0, third * 2, 100);
							if (currentFile != null
									&& tapZone.contains(tapX, tapY)) {
								if (currentFile != null) {
									executor.execute(mSave);
									Toast.makeText(
											Wallpaper.this,
											getString(R.string.saved),
											Toast.LENGTH_SHORT).show();
								}
							} else {

								if (tapLocation.x > screenCenter.x) {
									direction = false;
								} else {
									direction = true;
								}

								Log.e("sdf", "double tap");

								handler.post(mSwapImage);

								if (!running) {
									executor.execute(mFetchImages);
								}
							}

						} catch (Throwable t) {
							Log.e(this.getClass().getName(), "onDoubleTap", t);
						}
						return true;
					}
				});

		private final Runnable mSave = new Runnable() {
			@Override
			public void run() {
				try {

					File savedWallpaperFolder = new File(Session.externalDir,
							"Saved Wallpapers");
					savedWallpaperFolder.mkdirs();
					String format = Dates.format(new Date(), "HHmmssyyyyMMdd");
					File savedWallpaper = new File(savedWallpaperFolder,
							format + ".jpg");
					FileUtil
							.copyFile(currentFile, savedWallpaper, 4096, true);
				} catch (Throwable t) {
					Log.e(this.getClass().getName(), t.getMessage(), t);
				}
			}
		};

		private File currentFile;

		private SharedPreferences mPrefs = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_PRIVATE);

		private Bitmap defaultBitmap;

		private Bitmap currentImage;

		ParallaxEngine() {
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			onSharedPreferenceChanged(mPrefs, null);

			SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);

			// The preference stores the rate as a string, so it is parsed here and again on every
			// change.
			refreshRate = Long.valueOf(prefs.getString("refreshrate", String
					.valueOf(refreshRate)));

			setDownloadRate(refreshRate);

			try {
				defaultBitmap = BitmapFactory.decodeResource(getResources(),
						R.drawable.dpaper);
				currentImage = defaultBitmap;
			} catch (Throwable t) {
				Log.e("ParallaxEngine", "ParallaxEngine", t);
			}
		}

		public void onSharedPreferenceChanged(SharedPreferences prefs,
				String key) {
			// A new refresh rate also changes the download interval derived from it.
			if ("refreshrate".equals(key)) {
				refreshRate = Long.valueOf(prefs.getString("refreshrate",
						String.valueOf(refreshRate)));
				setDownloadRate(refreshRate);
			} else if ("source".equals(key) || "upscaling".equals(key)) {
				for (File f : wallpaperDir.listFiles()) {
					f.delete();
				}
				wallpaperDir.delete();
				wallpaperDir.mkdirs();
			}

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);
			setTouchEventsEnabled(true);
			executor.execute(mFetchImages);
			executor.execute(mSwapImage);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Removes only queued copies of these tasks from the shared pool; a copy that has
			// already started runs to completion.
			executor.remove(mFetchImages);
			executor.remove(mSwapImage);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {

			if (visible) {
				try {
					// For example, with a refreshRate of one hour and the last swap two hours ago,
					// becoming visible queues a swap.
					if (System.currentTimeMillis() > (refreshRate + lastSwap)) {
						executor.execute(mSwapImage);
					}

					if (System.currentTimeMillis() > (this.downloadRate + lastDownload)) {
						executor.execute(mFetchImages);
					}
				} catch (Throwable t) {
					Log
							.e(this.getClass().getName(), "visitbility change",
									t);
				}

			}
		}

		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				int dx = xPixelOffset
						+ ((getDesiredMinimumWidth() - currentImage.getWidth()) >> 1);

				int startingOffset = ((getDesiredMinimumWidth() - currentImage
						.getWidth()) / 2);

				// The image is wider than the desired width by this factor. The shift used is
				// recomputed from it so that scrolling across the launcher pans across most of the
				// image.
				float scrollRange = ((float)currentImage.getWidth()) / (float)getDesiredMinimumWidth();

				// For example, with a desired width of 1440 and a 2160-wide image, the factor is
				// 1.5; an offset of -360 gives round(-360 × 1.45) = -522, which lies inside the
				// clamp of 0 to -1080 + -360 = -1440.
				dx = Math.round(xPixelOffset * (scrollRange - 0.05f));
				
				c = holder.lockCanvas();
				int furthestScrollable = ((currentImage.getWidth() >> 1) * -1)
						+ startingOffset;

				dx = dx > 0 ? 0
						: dx < furthestScrollable ? furthestScrollable : dx;

				if (c != null) {
					// Black fills any area the image does not cover.
					c.drawColor(Color.BLACK);

					// The bundled image is centred at its native size and does not pan.
					if ((currentImage == null) || (currentImage == defaultBitmap)) {
						c.drawBitmap(defaultBitmap, (c.getWidth() >> 1)
								- (defaultBitmap.getWidth() >> 1),
								(c.getHeight() >> 1)
										- (defaultBitmap.getHeight() >> 1),
								null);
					} else {
						c.drawBitmap(currentImage, dx, 0, null);
					}
				}
			} catch (Throwable t) {
				Log.e(this.getClass().getName(), t.getMessage(), t);
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
		}

		/**
		 * Decodes without scaling because fetchImage stores files already sized. A failed decode
		 * keeps the previous image and file. lastSwap is updated even then, which holds off the
		 * next visibility-driven swap for refreshRate.
		 */
		void swapImage() {
			if (swapping.compareAndSet(false, true)) {
				try {
					// get a list of files

					File[] files = wallpaperDir.listFiles();
					if (files.length != 0) {

						if (direction) {
							drawCount++;
						} else {
							drawCount--;

							if (drawCount < 0) {
								drawCount = files.length - 1;
							}
						}

						File currentFile = files[drawCount % files.length];
						Bitmap bitmap = BitmapFactory.decodeFile(currentFile
								.getPath());

						if (bitmap != null) {
							currentImage = bitmap;
							this.currentFile = currentFile;
							drawFrame();
						}
					}
				} catch (Throwable t) {
					Log.e(this.getClass().getName(), t.getMessage(), t);

				} finally {
					lastSwap = System.currentTimeMillis();

					swapping.set(false);
				}
			}
		}

		/**
		 * Saves at most one photo per call: it requests pageSize photos and uses only the first.
		 */
		void fetchImage() {
			try {
				String source = mPrefs.getString("source", "-1");
				Long luid = Long.parseLong(source);
				SimpleDAO<BookmarkRecord> dao = BookmarkRecord
						.getDao(Wallpaper.this);
				if (!running) {
					running = true;
					int width = getDesiredMinimumWidth();
					int height = getDesiredMinimumHeight();

					int len = Math.max(width, height);
					Photo[] photos = null;
					StreamResponse r = null;
					SearchResponse resp = null;

					BookmarkRecord record = dao.get(luid);
					if (record == null) {
						r = Service.instance.getStream("editors",
								(pageNumber++), pageSize, 4, sort);
						photos = r.getPhotos();
					} else {
						if (record.getUserId() < 0) {
							Tuple<Integer, String, String> tuple = Session.FEATURES
									.get(record.getUserId());
							if (tuple != null) {
								String fullCategories = record.getName();

								String stub = tuple.second + ",";

								if (fullCategories.startsWith(stub)) {
									String[] splits = fullCategories
											.split(", ");
									String mainCategory = "All"
											.equals(splits[1]) ? null
											: splits[1];
									String subCategory = "None"
											.equals(splits[2]) ? null
											: splits[2];
									r = Service.instance.getStream(tuple.first,
											mainCategory, subCategory,
											(pageNumber++), pageSize, 4, sort);
								} else {
									r = Service.instance.getStream(
											tuple.first, (pageNumber++),
											pageSize, 4, sort);
								}
								photos = r.getPhotos();
							} else {
								if (record.getUserId() == Session.SEARCH_CATEGORY) {
									r = Service.instance.getCategory(record
											.getName(), (pageNumber++),
											pageSize, 4, sort);
									photos = r.getPhotos();
								} else {
									resp = Service.instance.find(record
											.getName(), (pageNumber++),
											pageSize, 4, sort);
									photos = resp.getPhotos();
								}
							}
						} else {
							r = Service.instance.getUserStream(record
									.getUserId(), (pageNumber++), pageSize, 4,
									sort);
							photos = r.getPhotos();
						}
					}

					if ((photos == null) || (photos.length == 0)) {
						pageNumber = 0;
					} else {
						boolean connected = false;
						HttpURLConnection conn = null;
						FileOutputStream fos = null;
						HttpClient httpclient = new DefaultHttpClient();
						try {
							HttpGet get = new HttpGet(
									photos[0].getImage_url());
							HttpResponse response = httpclient.execute(get);
							if (response.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
								HttpEntity httpEntity = response.getEntity();

								InputStream inputStream = httpEntity
										.getContent();
								Bitmap bitmap = BitmapFactory
										.decodeStream(inputStream);

								if (bitmap != null) {
									boolean upscaling = mPrefs.getBoolean(
											"upscaling", true);

									// First fits the photo inside a len-by-len square without
									// enlarging it. Then, if upscaling is on and the photo is
									// shorter than the desired height, the scale is reset to match
									// that height. For example, with a desired size of 1440x1280,
									// a 900x600 photo gets 1.6, which is capped to 1, and with
									// upscaling becomes 2.133, giving 1920x1280.
									double sx = len
											/ (1.0 * bitmap.getWidth());
									double sy = len / (1.0 * bitmap
											.getHeight());
									double scale = Math.min(sx, sy);
									scale = scale > 1.0 ? 1 : scale;
									if (upscaling
											&& bitmap.getHeight() < getDesiredMinimumHeight()) {

										scale = (float) getDesiredMinimumHeight()
												/ (float) bitmap.getHeight();
									}

									Bitmap scaledBitmap;
									int newHeight = (int) Math
											.round(bitmap.getHeight() * scale);
									int newWidth = (int) Math.round(bitmap
											.getWidth()
											* scale);

									// With filtering off, resampling picks the nearest pixels
									// instead of blending them.
									scaledBitmap = Bitmap.createScaledBitmap(
											bitmap, newWidth, newHeight,
											false);
									bitmap.recycle(); // Recycle source bitmap.
									bitmap = scaledBitmap;

									// A result smaller than the desired size is placed, centred
									// vertically, on a canvas of its own width and the desired
									// height; the width is not padded.
									if (bitmap.getHeight() < height
											|| bitmap.getWidth() < width) {
										scaledBitmap = Bitmap.createBitmap(
												bitmap.getWidth(), height,
												Config.ARGB_8888);
										Canvas canvas = new Canvas(
												scaledBitmap);
										canvas.drawColor(Color.TRANSPARENT);
										int y = (height >> 1)
												- (bitmap.getHeight() >> 1);
										canvas.drawBitmap(bitmap, 0, y, null);
										bitmap.recycle(); // Recycle source
										// bitmap.
										bitmap = scaledBitmap;
									}

									// The index cycles below 15, so older cache files are
									// overwritten in turn.
									int index = (fetchCount++ % maxFiles);
									File output = new File(wallpaperDir, index
											+ ".jpg");
									fos = new FileOutputStream(output);
									bitmap.compress(CompressFormat.JPEG, 100,
											fos);
								}
							}

							// Set whenever the request returns without throwing, even when the
							// status is not 200 and nothing was saved.
							lastDownload = System.currentTimeMillis();
						} finally {
							if (connected) {
								conn.disconnect();
							}
							if (fos != null) {
								fos.close();
							}
							httpclient.getConnectionManager().shutdown();

						}
					}
				}
			} catch (Throwable t) {
				pageNumber = 0;
				Log.e(this.getClass().getName(), t.getMessage(), t);
			} finally {
				running = false;
			}

			if ((currentImage == defaultBitmap)) {
				swapImage();
			}
		}

		/**
		 * The delay is the smaller of twice the refresh rate and the refresh rate plus 15 minutes:
		 * one hour gives 75 minutes, and ten minutes gives 20. While the cache holds fewer than
		 * maxFiles files, it is 15 seconds instead, so the cache fills quickly. It is recomputed
		 * only in the constructor and when the rate changes.
		 */
		private void setDownloadRate(long refreshRate) {
			long postDelay = Math.min(refreshRate * 2, 1000 * 60 * 15
					+ refreshRate);

			try {
				postDelay = Wallpaper.this.wallpaperDir.list().length < maxFiles ? 15000
						: postDelay;
			} catch (Throwable t) {

			}

			this.downloadRate = postDelay;
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep,
					xPixelOffset, yPixelOffset);
			// Redraws on every scroll step, on the thread that delivers the callback.
			this.xPixelOffset = xPixelOffset;
			drawFrame();

		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			gestureDetector.onTouchEvent(event);
		}
	}
}
