/*
 * Drives the Settings preference screen as a user would and checks what lands in the shared
 * settings that Session.getSettings returns. open builds and resumes the activity and then drains
 * the main looper. click finds a preference's row in the list adapter by key and taps it, and
 * choose taps a list preference and then an entry in the dialog that tap opened. Each tap idles
 * the main looper, so posted work finishes before the next step reads state.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.Menu;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.net.Session;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTestBase {

	@Test
	public void storesTheSettingsTheCodeReads() throws Exception {
		Settings settings = open();
		// each switch the code reads, with the default it reads it with
		String[] keys = { "today.listfriends", "today.showfriends", "browse.singlecolumn", "dashboard.flow",
				"bookmarks.confirmdelete", "downloads.group", "cacahe.enabled", "proxy", "login.xauth", "sync.likes" };
		// The two arrays are parallel: defaults[i] is the value the app falls back to for keys[i].
		// One tap must store the opposite, so proxy goes from false to true and
		// bookmarks.confirmdelete from true to false.
		boolean[] defaults = { true, true, false, false, true, true, true, false, false, false };
		for (String key : keys) {
			click(settings, key);
		}
		// Index 1 in the sort dialog is expected to store "rating" in place of the created_at
		// default.
		choose(settings, "sort", 1);
		SharedPreferences read = Session.getSettings(RuntimeEnvironment.getApplication());
		for (int i = 0; i < keys.length; i++) {
			// The key is the assertion message, so a failure names the switch.
			assertEquals(keys[i], !defaults[i], read.getBoolean(keys[i], defaults[i]));
		}
		assertEquals("rating", read.getString("sort", "created_at"));
	}

	@Test
	public void restoresTheDefaultBookmarksOnce() throws Exception {
		Settings settings = open();
		click(settings, "restoredefaultbookmarks");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.bookmarksrestored),
				ShadowToast.getTextOfLatestToast());
		// A second restore must not add copies. put returns null only for a new user id, so any
		// duplicate id fails the loop below.
		click(settings, "restoredefaultbookmarks");
		Map<Integer, String> bookmarks = new TreeMap<Integer, String>();
		for (BookmarkRecord record : BookmarkRecord.getDao(settings).records()) {
			assertEquals(null, bookmarks.put(record.getUserId(), record.getName()));
		}
		// Six built-in bookmarks with ids -7 to -2, in the TreeMap's key order.
		assertEquals("{-7=New This Week, -6=Fresh Yesterday, -5=Newest, -4=Editors' Choice, -3=Upcoming, -2=Popular}",
				bookmarks.toString());
	}

	@Test
	public void changingTheScalerClearsCachedThumbnails() throws Exception {
		Settings settings = open();
		File cache = settings.getCacheDir();
		File thumbnail = new File(cache, "a.jpg");
		File other = new File(cache, "b.png");
		File nested = new File(cache, "dir/c.jpg");
		// The nested file needs its folder first, or createNewFile fails.
		nested.getParentFile().mkdirs();
		for (File f : new File[] { thumbnail, other, nested }) {
			assertTrue(f.createNewFile());
		}
		// Picking the third scaler entry stores "0". The test then expects only the .jpg at the
		// top of the cache folder to be removed, and other extensions and subfolders to stay.
		choose(settings, "scaler", 2);
		assertEquals("0", Session.getSettings(settings).getString("scaler", "1"));
		// Removal is not done when choose returns, hence the wait.
		waitFor(() -> !thumbnail.exists());
		assertTrue(other.exists());
		assertTrue(nested.exists());
	}

	@Test
	public void aboutFromTheMenu() throws Exception {
		Settings settings = open();
		// A PopupMenu supplies a real Menu for the activity to inflate into.
		Menu menu = new PopupMenu(settings, null).getMenu();
		settings.onCreateOptionsMenu(menu);
		assertTrue(settings.onOptionsItemSelected(menu.findItem(R.id.about)));
		next(settings, About.class);
	}

	private static Settings open() {
		// setup runs the activity through create, start and resume, and idling the looper then
		// runs what those steps posted.
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return settings;
	}

	/** Taps the preference's row in the settings list. */
	private static void click(PreferenceActivity activity, String key) {
		ListView list = activity.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows that are not preferences, or whose key differs, are skipped.
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// Position and id come from the adapter, so the list's item listener gets the row
				// it expects.
				list.performItemClick(null, i, adapter.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// Reached only when no row carries the key.
		fail("no preference " + key);
	}

	/** Taps a list preference and then the entry at the given index in its dialog. */
	private static void choose(PreferenceActivity activity, String key, int index) {
		click(activity, key);
		// Assumes the click opened a list dialog; the index is also passed as the item id.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
