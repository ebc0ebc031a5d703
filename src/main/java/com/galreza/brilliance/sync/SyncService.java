/*
 * IntentService whose handled intents trim the cache and refresh a seed-users file at most once a
 * day. sync() is a separate method: it runs the data classes enabled in settings, of which Likes
 * is the only one, and sends their counters to analytics. A static running flag makes sync() skip
 * when it is already set, and both run() and sync() clear it. The database helper is kept in a
 * static field set in the constructor; sync() does nothing while it is null.
 */
package com.galreza.brilliance.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.galreza.brilliance.db.DBHelper;
import com.galreza.brilliance.db.SyncLogRecord;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SyncService extends IntentService implements Runnable,
		Comparator<File> {
	/**
	 * Static, so every instance shares it; sync() skips when it is true.
	 */
	public static boolean running = false;
	public static DBHelper dbHelper;
	public final static SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"EEEEE MMM dd h:mm a");

	public SyncService() {
		super("SyncService");
		Log.d(getClass().getName(), "SyncService created");
		try {
			// If this throws, dbHelper keeps its previous value, which is null on first
			// construction, and sync() then does nothing.
			dbHelper = DBHelper.getInstance(this);
		} catch (Exception e) {
			Log.e("syncservice", "init", e);
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on its worker thread, so the blocking network and file work in
		// run() stays off the main thread.
		run();
	}

	/**
	 * Trim the cache and refresh the seed users file.
	 */
	@Override
	public void run() {
		try {
			SharedPreferences settings = getSharedPreferences("settings",
					Context.MODE_PRIVATE);
			try {
				// Caught on its own so a cache failure does not stop the seed refresh.
				cleanCache(settings);
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			}
			postSync();
		} catch (Exception e) {
			Log.e("syncservice", "run", e);
		} finally {
			running = false;
		}
	}

	public void sync(Context ctx, SharedPreferences settings) {
		if (!running) {
			Log.d(getClass().getName(), "Starting synchronzation");

			running = true;

			try {
				if (dbHelper != null) {
					try {
						ArrayList<DataClass<?>> syncQueue;
						DataClass<?> dc;
						syncQueue = new ArrayList<DataClass<?>>(3);
						// Defaults to false, so nothing is synced unless this setting is switched
						// on.
						if (settings.getBoolean("sync.likes", false)) {
							syncQueue.add(new LikesDataClass(this, settings));
						}

						for (Iterator<DataClass<?>> i = syncQueue.iterator(); i
								.hasNext();) {
							dc = i.next();
							// DataClass.sync() catches its own errors and returns a log, so one
							// failing class does not stop the loop.
							SyncLogRecord syncLog = dc.sync();
							// Overwrites any error text that sync() stored in the description.
							syncLog.setDescription(dc.getDisplayName());
							if (syncLog.inAdds <= 0 && syncLog.inDeletes <= 0
									&& syncLog.inUpdates <= 0
									&& syncLog.outAdds <= 0
									&& syncLog.outDeletes <= 0
									&& syncLog.outUpdates <= 0) {
								syncLog.getStatus();
							}
							// Labels the event with the class name; the value string lists the
							// inbound counters, then the outbound ones.
							AnalyticsUtils.getInstance(ctx).trackEvent("Sync",dc.getName(),""+syncLog.inAdds+","+","+syncLog.inDeletes+","+syncLog.inUpdates+
									" i<>o " + syncLog.outAdds+","+syncLog.outDeletes+","+syncLog.outUpdates,1);
						}

					} catch (Exception e) {
						Log.e(getClass().getName(), "onHandleIntent", e);
					}
				}
			} catch (Exception e) {
				Log.e("syncservice", "run", e);
			} finally {
				running = false;
			}

		}
	}

	private void postSync() {
		try {
			// update seed users file
			File filesDir = getFilesDir();
			File outFile = new File(filesDir, "seeds.json");
			// 86400000 ms is 24 hours, so the file is fetched again when it is missing or more
			// than a day old.
			long exp = System.currentTimeMillis() - 86400000;
			if (!outFile.exists() || outFile.lastModified() < exp) {
				Log.e("SyncService", "seed db update");
				List<String> users = new LinkedList<String>();
				InputStream is = null;
				try {
					URL url = new URL("http://seeds.example/seeds.txt");
					is = url.openStream();
					BufferedReader r = new BufferedReader(new InputStreamReader(
							is));
					String in;
					while ((in = r.readLine()) != null) {
						// Lines starting with "#" are skipped; each other line is used as a user
						// id.
						if (!in.startsWith("#")) {
							users.add(in);
						}
					}
				} finally {
					if (is != null) {
						is.close();
					}
				}
				ArrayList<User> seeds = new ArrayList<User>();
				User usr;
				for (String id : users) {
					try {
						usr = Service.instance.getUser(this, id);
						seeds.add(usr);
					} catch (Exception e) {
						Log.e(getClass().getSimpleName(), "getuser", e);
					}
				}
				Service.instance.toFile(outFile, seeds);
			}
		} catch (Exception e) {
			Log.e("syncservice", "run", e);
		}
	}

	private void cleanCache(SharedPreferences settings) {
		// The setting is in megabytes: the default 20 gives 20 × 1048576 = 20971520 bytes.
		long maxCacheSize = 1024 * 1024
				* settings.getInt("cache.size", 20);
		long stored = 0;

		File cacheDir = getCacheDir();
		File[] cache = cacheDir.listFiles();
		// Sorting with compare below puts the oldest files first.
		Arrays.sort(cache, this);

		for (File c : cacheDir.listFiles()) {
			stored += c.length();
		}

		// Deletes from the oldest file until the total is at or below the limit; for example, 25
		// MB stored under a 20 MB limit loses old files until 20 MB or less remain.
		for (int i = 0, s = cache.length; stored > maxCacheSize && i < s; i++) {
			stored -= cache[i].length();
			cache[i].delete();
		}
	}

	/**
	 * Orders files by last-modified time, oldest first, for the cache trim.
	 */
	@Override
	public int compare(File file1, File file2) {
		// files will be returned in ascending order
		// oldest are front of array
		return Double.compare(file1.lastModified(), file2.lastModified());
	}

}
