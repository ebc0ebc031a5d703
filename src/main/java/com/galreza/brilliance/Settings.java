/*
 * A preference screen stored under the shared-preferences name "settings", with a button that
 * re-adds missing feature bookmarks. A change to the "scaler" key deletes cached .jpg files on a
 * background executor. The change listener is registered in onCreate and removed in onDestroy, and
 * the options menu opens the About screen.
 */
package com.galreza.brilliance;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorverio.android.util.Tuple;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;

import java.io.File;

public class Settings extends PreferenceActivity implements Preference.OnPreferenceClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    Preference button;

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preferences name is set before the XML is loaded, so the screen reads and writes the
        // "settings" file.
        getPreferenceManager().setSharedPreferencesName("settings");
        addPreferencesFromResource(R.xml.settings);
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        Preference button = findPreference("restoredefaultbookmarks");
        button.setOnPreferenceClickListener(this);

    }

    /**
     * For each feature tuple with an id above -8 (so -7 is included and -8 skipped), saves a
     * bookmark only if none exists with that user id. New bookmarks get an empty avatar and zero
     * times. A success message is shown after the loop; any exception logs and shows a generic
     * error instead. It returns false, leaving the click unhandled for other listeners.
     */
    public boolean onPreferenceClick(Preference preference) {
        boolean result = false;

        boolean clicked = preference.getKey().equalsIgnoreCase("restoredefaultbookmarks");
        try {
            if (clicked) {
                SimpleDAO<BookmarkRecord> dao = BookmarkRecord.getDao(this);
                for (Tuple<Integer, String, String> tuple : Session.FEATURES.values()) {
                    if (tuple.id > -8) {
                        // The id is passed as a string, matched against the user_id column.
                        BookmarkRecord record = dao.get("user_id", "" + tuple.id);
                        if (record == null) {
                            // Make sure we're not dup'ing anything.

                            record = new BookmarkRecord();
                            record.setUserId(tuple.id);
                            record.setName(tuple.second);
                            record.setAvatarUrl("");
                            record.setModified(0);
                            record.setCreated(0);
                            dao.save(record);
                        }
                    }
                }

                BasicActivity.showMessage(this, R.string.bookmarksrestored);
            }
        } catch (Exception e) {
            Log.e("migrate", e.getMessage());
            BasicActivity.showErrorMessage(this, R.string.error_unknown);
        }

        return result;
    }

    @Override
    protected void onResume() {
        Session.kindleCheck(this);
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Unregistered here because onCreate registered it on the same preferences object.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();

    }

    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the "scaler" key triggers a cache clear; other settings changes do nothing here.
        if ("scaler".equals(key)) {
            Session.thumbnailFetcher.execute(new ClearCache());
        }
    }

    /**
     * Deletes plain files ending in ".jpg" in the top level of the app cache folder; subfolders
     * and other files stay. listFiles gives null when the folder cannot be listed, so nothing is
     * deleted then, and errors are only logged.
     */
    class ClearCache implements Runnable {

        public void run() {
            try {
                File[] files = getCacheDir().listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (!f.isDirectory()) {
                            if (f.getName().endsWith(".jpg")) {
                                f.delete();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("Settings", "clearcache", e);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.settings_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The About item is handled here and returns true; any other item falls through to the
        // superclass result.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.about:
                // User chose the "About" item, show the about screen.
                Intent aboutIntent = new Intent(this, About.class);
                startActivity(aboutIntent);
                break;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}
