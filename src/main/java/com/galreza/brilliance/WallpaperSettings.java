/*
 * Settings screen whose values are stored in the wallpapersettings preferences. onCreate registers
 * the screen as a change listener, then posts it to a Handler so that run fills the source list
 * from bookmark records on the main thread. Changing source empties the wallpapers directory, and
 * onDestroy removes the listener.
 */
package com.galreza.brilliance;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WallpaperSettings extends PreferenceActivity implements Runnable, SharedPreferences.OnSharedPreferenceChangeListener {
	private Handler	handler	= new Handler();

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		this.getPreferenceManager().setSharedPreferencesName("wallpapersettings");
		this.addPreferencesFromResource(R.xml.wallpapersettings);
		this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
		this.handler.post(this);
	}

	@Override
	public void run() {
		try {
			// Values and names are added in step, so entry i shows record i's English name and
			// stores its luid; with no records both arrays are empty.
			final ListPreference listPref = (ListPreference) this.findPreference("source");
			final ArrayList<CharSequence> values = new ArrayList<CharSequence>();
			final ArrayList<CharSequence> names = new ArrayList<CharSequence>();
			final SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
			final List<BookmarkRecord> all = dao.records();
			for (final BookmarkRecord record : all) {
				values.add(String.valueOf(record.getLuid()));
				names.add(record.getEnglishName());
			}
			listPref.setEntryValues(values.toArray(new CharSequence[0]));
			listPref.setEntries(names.toArray(new CharSequence[0]));
		} catch (final Exception e) {
			Log.e("Prefs", "load", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
		// Keys are compared ignoring case, and any other key does nothing. getDir creates the
		// wallpapers directory if it is absent, and each top-level entry in it is deleted.
		final boolean sourceChanged = "source".equalsIgnoreCase(key);
		try {
			if (sourceChanged) {
				final File wallpaperDir = this.getDir("wallpapers", MODE_WORLD_READABLE);
				if (wallpaperDir.exists()) {
					final File[] fa = wallpaperDir.listFiles();
					if (fa != null) {
						for (final File f : fa) {
							f.delete();
						}
						return;
					}
				}
			}
		} catch (final Exception e) {
			Log.e("Prefs", "source", e);
		}
	}
}
