/*
 * Holds app-wide static state: lookup tables for feature streams, categories and sort labels, two
 * shared thumbnail thread pools, settings helpers, and the signed-in user and linked device. The
 * user and the device are stored as JSON files in the app's private files directory. getUser and
 * getDevice read those files lazily through the shared ObjectMapper and cache the result in static
 * fields. logout and unlink clear the cache and delete the file, so the next get returns null
 * until save writes a new file.
 */
package com.galreza.brilliance.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.R;
import com.galreza.brilliance.db.DeviceRecord;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;

public final class Session {

	public final static String SETTINGS_NAME = "settings";
    public final static String SETTINGS_BOOKMARKS_NAME = "bookmarks";

    public static int downloadCount;
    public static boolean kindle;
    
    public static final Stack<User> backStack = new Stack<User>();
    
    private static String userAgent;
    private static String androidId;
    private static ObjectMapper mapper;
    
    private static DeviceRecord device; 
    private static User user; 
    
    /**
     * With an unbounded LinkedBlockingQueue, extra tasks wait in the queue instead of starting a
     * third thread, so in practice this pool runs on its 2 core threads. The 300-second keep-alive
     * only affects threads above the core size.
     */
    public static final ThreadPoolExecutor thumbnailFetcher = new ThreadPoolExecutor(2, 3, 300L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    /**
     * Sized like thumbnailFetcher, so it also settles at 2 threads, with a 180-second keep-alive
     * for any thread above the core size.
     */
    public static final ThreadPoolExecutor photoThumbnailFetcher = new ThreadPoolExecutor(2, 3, 180L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    
    public static final NumberFormat numberFormat = NumberFormat.getNumberInstance();
    public static final int SEARCH_CATEGORY = -100;
    /**
     * Keys -2 to -7 are negative so they never clash with category ids (0 and up) or
     * SEARCH_CATEGORY (-100); each tuple repeats its key, then gives a lower-case key and a
     * display label.
     */
    public static final Map<Integer, Tuple<Integer, String, String>> FEATURES = new HashMap<Integer, Tuple<Integer, String, String>>();
    
    public static boolean showIntro = false;
    /**
     * Stores the current versionCode under "introshown", so versionCode must be set first or 0 is
     * written; commit writes to disk before returning.
     */
    public static void introShown(Context context) {
    	SharedPreferences.Editor editor = Session.getSettings(context).edit();
        editor.putInt("introshown", versionCode);
        editor.commit();
    }
    
    public static int versionCode;
    public static String introTitle;
    public static File externalDir;
    public static File uploadsDir;
    public static Bitmap lastBitMap;
    public static ArrayList<Photo> lastModel;
    
    static {
    	FEATURES.put(-2, new Tuple<Integer,String,String>(-2, "popular", "Popular"));
    	FEATURES.put(-3, new Tuple<Integer,String,String>(-3, "upcoming", "Upcoming"));
    	FEATURES.put(-4, new Tuple<Integer,String,String>(-4, "editors", "Editors' Choice"));
    	FEATURES.put(-5, new Tuple<Integer,String,String>(-5, "fresh_today", "Newest"));
    	FEATURES.put(-6, new Tuple<Integer,String,String>(-6, "fresh_yesterday", "Fresh Yesterday"));
    	FEATURES.put(-7, new Tuple<Integer,String,String>(-7, "fresh_week", "New This Week"));
    	// These only build paths under the shared Pictures directory; no directory is created
    	// here.
    	externalDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brilliance");
    	uploadsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Brilliance Uploads");
    }
    
	/**
	 * LinkedHashMap keeps the order of the put calls below (Uncategorized first, then by label),
	 * not id order, so lists built from it keep that order.
	 */
	private static final Map<Integer, String> Categories = new LinkedHashMap<Integer, String>();
	public static Map<Integer, String> getCategories() {
		// Filled on first use; later calls return the same map.
		if(Categories.isEmpty()){
			Categories.put(0, "Uncategorized");
			Categories.put(10, "Abstract");
			Categories.put(11, "Animals");
			Categories.put(5, "Black and White");
			Categories.put(1, "Celebrities");
			Categories.put(9, "City and Architecture");
			Categories.put(15, "Commercial");
			Categories.put(16, "Concert");
			Categories.put(20, "Family");
			Categories.put(14, "Fashion");
			Categories.put(2, "Film");
			Categories.put(24, "Fine Art");
			Categories.put(23, "Food");
			Categories.put(3, "Journalism");
			Categories.put(8, "Landscapes");
			Categories.put(12, "Macro");
			Categories.put(18, "Nature");
			Categories.put(4, "Nude");
			Categories.put(7, "People");
			Categories.put(19, "Performing Arts");
			Categories.put(17, "Sport");
			Categories.put(6, "Still Life");
			Categories.put(26, "Transportation");
			Categories.put(21, "Street");
			Categories.put(13, "Travel");
			Categories.put(22, "Underwater");
			Categories.put(27, "Urban Exploration");
			Categories.put(25, "Wedding");
		}
		return Categories;
	}

	private static final HashMap<String, String> Sorts = new HashMap<String, String>();

	/**
	 * The photo is serialized to a string so it can travel as an Intent extra; the blog title is
	 * added only when Strings.isNull rejects it as missing. The "saving" toast means the service
	 * was asked to start, not that the file exists. Any exception while building or starting shows
	 * the error toast instead.
	 */
	public static void download(Context context, String blogTitle, Photo photo) {
		try {
			Intent service = new Intent(context, DownloadService.class);
			service.putExtra("photo", Service.instance.toString(photo));
			if (!Strings.isNull(blogTitle)) {
				service.putExtra("blogtitle", blogTitle);
			}
			context.startService(service);
			Toast.makeText(context.getApplicationContext(),
					context.getString(R.string.saving, photo.getSafeName()),
					Toast.LENGTH_SHORT).show();
		} catch (Exception e) {
			Toast.makeText(context.getApplicationContext(),
					context.getString(R.string.error_unknown, photo.getSafeName()),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * On a device flagged by kindle, forces the window out of fullscreen; both flags are needed to
	 * override a fullscreen theme.
	 */
	public static void kindleCheck(Activity activity){
		if (kindle){
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

    public static SharedPreferences getBookmarks(Context context) {
        return context.getSharedPreferences(SETTINGS_BOOKMARKS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The cache is cleared before the delete, so the in-memory user is gone even when delete
     * returns false, but getUser would then reload the file that is still there.
     */
    public static boolean logout(Context context) {
		File file = getUserFile(context);
		user = null;
		return file.delete();
	}

    /**
     * A user counts as logged in only if it loads and both token and secret pass Strings.isNull as
     * present.
     */
    public static boolean loggedIn(Context context) {
		User user = Session.getUser(context);
		return user != null && !Strings.isNull(user.getToken()) && !Strings.isNull(user.getSecret());
	}

    /**
     * Same pattern as logout, but for the device record and device.info.
     */
    public static boolean unlink(Context context) {
		File file = getDeviceFile(context);
		device = null;
		return file.delete();
	}

    public static boolean accountLinked(Context context) {
		return getDevice(context) != null;
	}


	/**
	 * Returns null for any key outside the seven listed, for example "highest_rating".
	 */
	public static Object getSortInEnglish(String sort) {
		if(Sorts.isEmpty()){
			Sorts.put("created_at", "Created");
			Sorts.put("rating", "Rating");
			Sorts.put("times_viewed", "Times Viewed");
			Sorts.put("votes_count", "Votes");
			Sorts.put("favorites_count", "Favorited");
			Sorts.put("comments_count", "Comments");
			Sorts.put("taken_at", "Taken");
		}
		return Sorts.get(sort);
	}
	
	public static SharedPreferences getSettings(Context context) {
		return context.getSharedPreferences(SETTINGS_NAME, Context.MODE_PRIVATE);
	}

	public static void setPref(Context context, String name, String value) {
        SharedPreferences.Editor editor = getSettings(context).edit();
		editor.putString(name, value);
		editor.commit();
	}

	/**
	 * Built once from Build fields and then cached; if building throws, a short fixed agent is
	 * cached instead.
	 */
	public static String getUserAgent() {
		if (userAgent == null) {
			try {

				userAgent = "Mozilla (appmaker.example; " + Build.PRODUCT
						+ "; " + Build.BRAND + "; " + Build.VERSION.RELEASE
						+ "; )";
			} catch (Exception e) {
				Log.v("Session.init", e.getMessage());
				userAgent = "Mozilla (STU)";
			}
		}
		return userAgent;
	}

    /**
     * Not the system ANDROID_ID: it joins brand, product and release with spaces, so brand "acme",
     * product "x1" and release "4.0" give "acme x1 4.0".
     */
    public static String getAndroidId() {
		if (androidId == null) {
			try {

				StringBuilder androidIdBuilder = new StringBuilder(
                        Build.BRAND).append(" ").append(Build.PRODUCT).append(" ")
						.append(Build.VERSION.RELEASE);
				androidId = androidIdBuilder.toString();
			} catch (Exception e) {
				Log.v("Session.init", e.getMessage());
				androidId = "Stumblr Mobile";
			}
		}
		return androidId;
	}

    public static File getUserFile(Context context) {
		return new File(context.getFilesDir(), "user.info");
	}

    /**
     * Overwrites user.info but leaves the cached field as it is, so an already cached User is
     * still returned until logout clears it.
     */
    public static void save(Context context, User user) throws JsonGenerationException, JsonMappingException, IOException {
		File file = getUserFile(context);
		getObjectMapper().writeValue(file, user);
	}

    public static File getDeviceFile(Context context) {
		return new File(context.getFilesDir(), "device.info");
	}

    /**
     * Uses the caller's mapper rather than getObjectMapper, and, like the user save, leaves any
     * cached device untouched.
     */
    public static void save(Context context, ObjectMapper mapper, DeviceRecord device) throws JsonGenerationException, JsonMappingException, IOException {
		File file = getDeviceFile(context);
		mapper.writeValue(file, device);
	}

    /**
     * Created once; unknown JSON properties are ignored when reading, so extra fields in stored
     * files do not make getUser or getDevice fail.
     */
    public static ObjectMapper getObjectMapper() {
		if (mapper == null) {
			mapper = new ObjectMapper();
			mapper.configure(
					DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
		}
		return mapper;
	}

    /**
     * Returns null when device.info is absent or cannot be parsed; the failure is logged and
     * nothing is cached, so the next call reads the file again.
     */
    public static DeviceRecord getDevice(Context context) {
		if (device == null) {
			try {
				File file = getDeviceFile(context);
				if (file.exists()) {
					device = getObjectMapper().readValue(file, DeviceRecord.class);
				}
			} catch (Exception e) {
				Log.e("session", "getDevice", e);
			}
		}
		return device;
	}

    public static User getUser(Context context) {
		if (user == null) {
			try {
				File file = getUserFile(context);
				if (file.exists()) {
					user = getObjectMapper().readValue(file, User.class);
				}
			} catch (Exception e) {
				Log.e("session", "getUser", e);
			}
		}
		return user;
	}

	/**
	 * shutdownNow interrupts running fetches and drops queued ones. Because the pools are final
	 * statics that cannot restart, tasks submitted afterwards are rejected.
	 */
	public static void shutdown() {
        Session.thumbnailFetcher.shutdownNow();
        Session.photoThumbnailFetcher.shutdownNow();
	}

	public static long bytesInStart = 0;
	
}
