/*
 * Does the app's startup work behind the splash screen on a background thread, then opens the main
 * screen. doInBackground sets session flags, copies the bundled seed list to storage, creates
 * default bookmarks once, empties the saved state folder, loads the user and version info, and
 * pads the run to at least two seconds. Any exception it does not catch is returned rather than
 * thrown. On success, onPostExecute starts MainActivity and finishes the splash activity; on
 * failure, it shows an error dialog whose only button finishes it.
 */
package com.galreza.brilliance.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.lorverio.android.util.Strings;
import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.BasicActivity;
import com.galreza.brilliance.MainActivity;
import com.galreza.brilliance.R;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.util.AnalyticsUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Comparator;

import org.joda.time.chrono.ISOChronology;

public class StartupTask extends AsyncTask<Void,Void,Exception> implements Comparator<File> {

	private Activity activity;

	public StartupTask(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	protected Exception doInBackground(Void... args) {
		// Elapsed time is measured from here, so work that takes 500 ms is followed by a 1500 ms
		// sleep.
		long minimumSplashTime = 2000;

		long startTime = System.currentTimeMillis();
		
		try {
			
			AnalyticsUtils.getInstance(activity);
			
			if (Strings.ifNull(Build.MANUFACTURER,"").indexOf("Amazon") != -1) {
				Session.kindle = true;
			}
			
			// Runs before anything reads seeds.json; TodayTask loads that file when it fills the
			// today list.
			createSeedCache();
			checkBookmarks();
			cleanCache();
			
			Session.getUser(activity);

			// Throwable is caught so that a failure in the Joda-Time chronology setup or in sync
			// registration does not stop startup.
			try {
				ISOChronology.getInstance();
				if (Session.accountLinked(activity)) {
				  BasicActivity.registerSync(activity.getApplicationContext());
				}
			}
			catch (Throwable ugh) {
			}
			
			SharedPreferences prefs = Session.getSettings(activity);
			try {
				PackageManager manager = activity.getPackageManager();
				PackageInfo info = manager.getPackageInfo(activity.getPackageName(), 0);
				Session.versionCode = info.versionCode;
				// The stored value is compared with the installed version code, so a fresh install
				// (default 0) or any upgrade sets showIntro. This task never writes that value.
				int lastShownVersionCode = prefs.getInt("introshown", 0);
				if (lastShownVersionCode != Session.versionCode) {
					Session.showIntro = true;
					Session.introTitle = activity.getString(R.string.intro_title,Session.versionCode);
				}
			}
			catch (Exception er) {
			}
			
			try {
			    if (System.currentTimeMillis() - startTime < minimumSplashTime) {
			    	Thread.sleep(minimumSplashTime - (System.currentTimeMillis()-startTime));
			    }
				int uid = android.os.Process.myUid();
			    // The app's received-bytes counter is sampled after the splash delay and kept in
			    // Session as a starting point.
			    Session.bytesInStart = TrafficStats.getUidRxBytes(uid);
			}
			catch (InterruptedException er) {
			}
			return null;
		} catch (Exception er) {
			return er;
		}
	}

	/**
	 * Creates the default bookmarks on first run only, guarded by the initbookmarks setting. The
	 * setting stays true until every record is saved and the flag is committed, so an exception
	 * before the commit makes the work run again on the next start.
	 */
	private void checkBookmarks() {
		try {
  		SharedPreferences prefs = Session.getSettings(activity);
  		boolean doInit = prefs.getBoolean("initbookmarks", true);

  		if (doInit) {
        SimpleDAO<BookmarkRecord> bookmarkDao = BookmarkRecord.getDao(activity);
        BookmarkRecord record = new BookmarkRecord();
        record.setUserId(-1);
        record.setName("Smiles");
        record.setAvatarUrl("");
        bookmarkDao.save(record);
        for (Tuple<Integer,String,String> tuple : Session.FEATURES.values()) {
          // A new record is made only for ids above -8; for lower ids the previous record object
          // is updated and saved again.
          if (tuple.id > -8) {
             record = new BookmarkRecord();
          }
          record.setUserId(tuple.id);
          record.setName(tuple.second);
          record.setAvatarUrl("");
          bookmarkDao.save(record);
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("initbookmarks", false);
        editor.commit();
      }
		}
		catch (Exception er) {
			Log.e("migrate",er.getMessage());
		}
	}

	@Override 
	protected void onPostExecute(Exception result) { 
		if (result == null) {
  		Intent intent = new Intent(activity,MainActivity.class);
  		activity.startActivity(intent);
  		activity.finish();
		}
		else {
			Log.e(getClass().getName(),"Init",result);
			String message = activity.getString(R.string.error_startup);
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setTitle(activity.getString(R.string.error)); 
			adb.setMessage(message);
			adb.setPositiveButton(activity.getString(R.string.exit), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					activity.finish();
				}
			});
			adb.show();
		}
	}
	/**
	 * Orders files by last-modified time, oldest first.
	 */
	public int compare(File file1, File file2) {
		return Double.compare(file1.lastModified(),file2.lastModified());
	}
	
  /**
   * Deletes every entry in the files/state folder on each start, logging its name, its size and
   * whether the delete succeeded.
   */
  private void cleanCache() {
  	File stateDir = new File(activity.getFilesDir(),"state");
  	if (stateDir.exists()) {
  		for (File f: stateDir.listFiles()) {
  			Log.d(getClass().getName(),"Removed "+f.getName()+" "+Strings.getSizeString(f.length())+"  "+f.delete());
  		}
  	}
	}

	/**
	 * Copies the raw seeds resource to seeds.json in 4096-byte chunks, but only when no readable
	 * copy exists. Copy errors are logged, and both streams are closed either way.
	 */
	private void createSeedCache() {
		try {
  		File filesDir = activity.getFilesDir();
  		File seedFile = new File(filesDir, "seeds.json");
  		if (seedFile.exists() && seedFile.canRead()) {
  		  return;
  		}
  		InputStream seedIn = null;
  		FileOutputStream seedOut = null;
  		try {
  			seedIn = activity.getResources().openRawResource(R.raw.seeds);
  			seedOut = new FileOutputStream(seedFile);
  			byte[] b = new byte[4096];
  			int r;
  			while ((r = seedIn.read(b)) != -1) {
  				seedOut.write(b, 0, r);
  			}
  		} catch (Throwable er) {
  			Log.e(getClass().getName(), "run", er);
  		} finally {

  			if (seedIn != null) {
  				try {
  					seedIn.close();
  				} catch (Exception er) {
  				}
  			}
  			if (seedOut != null) {
  				try {
  					seedOut.close();
  				} catch (Exception er) {
  				}
  			}
  		}
		}
		catch (Exception er) {
			Log.e("migrate",er.getMessage());
		}
	}
}
