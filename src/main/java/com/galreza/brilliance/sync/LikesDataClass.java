/*
 * Likes adapter that replaces the inherited push-and-pull round. When a user is logged in, it
 * fetches the first page of up to 50 of that user's favorites, sorted by the "sync_sort" setting
 * (default "created_at"), and builds a file path for each photo in a Favorites directory. The DAO
 * and dupe matching are still handed to the base class.
 */
package com.galreza.brilliance.sync;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.galreza.brilliance.R;
import com.galreza.brilliance.db.HistoryRecord;
import com.galreza.brilliance.db.SyncLogRecord;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;
import com.galreza.brilliance.px.User;

import java.io.File;

public class LikesDataClass extends DataClass<HistoryRecord> {
	public LikesDataClass(Context context, SharedPreferences settings) {
		super("Likes",
				"likes",
				context,
				HistoryRecord.getDao(context),settings);
		debug = false;
		// Makes the inherited handleUpdates match incoming records through the DAO's dupe check.
		noDupes = true;
	}

	@Override
	public HistoryRecord newRecord() {
		return new HistoryRecord();
	}

	@Override
	public SyncLogRecord sync() {
		synchronized (name) {
			processing = true;
			syncLog = new SyncLogRecord();
			syncLog.setCreated(System.currentTimeMillis());
			syncLog.setModified(System.currentTimeMillis());
			
			// Fixed at 0, so the start, end and last-success keys are all written as 0.
			long modAfter = 0;

			long lastSync = modAfter;

			SharedPreferences.Editor editor = settings.edit();

			try {
				editor.putLong(tsKey + ".start", lastSync);

				// When no user is logged in, nothing is fetched, the last-success key is left
				// alone and no error is recorded.
				if (Session.loggedIn(context)) {
					User u = Session.getUser(context);
					String sort = Session.getSettings(context).getString("sync_sort", "created_at");
					StreamResponse sr = Service.instance.getStream("user_favorites", u.getId(), 0, 50, 4, sort);
					Photo[] photos = sr.getPhotos();
					if (photos != null) {
						File dir = new File(Session.externalDir,"Favorites");
						dir.mkdirs();
						for (Photo p : photos) {
							// The file name comes from the photo's safe name, given the hex of the
							// image URL's hash code.
							File oFile = new File(dir,p.getSafeName(Integer.toHexString(p.getImage_url().hashCode())));
							oFile.exists();
						}
					}
					editor.putLong(tsKey, lastSync);
					editor.commit();
				}
			} catch (Exception e) {
				Log.e(name, "sync err", e);
				syncLog.setStatus(SyncLogRecord.STATUS_FAILED);
				syncLog.setDescription(context.getString(R.string.syncerror,e.getMessage()));
			} finally {
				processing = false;
				editor.putLong(tsKey + ".end", lastSync);
				editor.commit();
			}
			return syncLog;
		}
	}
}
