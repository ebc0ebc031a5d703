/*
 * Runs the launcher for a fresh install and for an earlier one, then checks what it leaves behind:
 * files, bookmarks, the intro dialog and the users in the home grid. reset logs out, clears
 * Session.showIntro and empties the network cache, so each test starts from the same state. start,
 * grid and text are package-visible, and UserStreamTest calls StartTest.text.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The launcher runs StartupTask and opens the home screen; the intro shows on first run. */
public class StartTest extends AppTestBase {

	private Context app;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		Session.logout(app);
		Session.showIntro = false;
		CacheHelper.NETWORK.clear();
	}

	@Test
	public void firstStartSeedsBookmarksClearsStateShowsIntroAndOpensHome() throws Exception {
		// A leftover file under state must be gone after a first start.
		File stale = new File(app.getFilesDir(), "state/page.bin");
		stale.getParentFile().mkdirs();
		Files.write(stale.toPath(), new byte[] { 1 });

		MainActivity main = start();
		assertFalse(stale.exists());
		try (InputStream raw = app.getResources().openRawResource(R.raw.seeds)) {
			// The seeds file must be a byte-for-byte copy of the raw seeds resource.
			assertArrayEquals(raw.readAllBytes(), Files.readAllBytes(new File(app.getFilesDir(), "seeds.json").toPath()));
		}
		Map<Integer, String> marks = new TreeMap<Integer, String>();
		for (BookmarkRecord b : BookmarkRecord.getDao(app).records()) {
			marks.put(b.getUserId(), b.getName());
		}
		// Seven bookmarks with ids -7 to -1: the six that SettingsTest restores, plus Smiles.
		assertEquals("{-7=New This Week, -6=Fresh Yesterday, -5=Newest, -4=Editors' Choice, -3=Upcoming, -2=Popular, -1=Smiles}",
				marks.toString());
		// The size check also catches duplicate ids, which the map would fold into one.
		assertEquals(7, BookmarkRecord.getDao(app).records().size());

		Dialog intro = ShadowDialog.getLatestDialog();
		assertTrue(intro.isShowing());
		assertEquals("Welcome to Brilliance (version 1)", text(intro.findViewById(R.id.maintitle)));
		final TextView body = (TextView) intro.findViewById(R.id.text);
		// The body text arrives after the dialog shows, so it is waited for.
		waitFor(() -> body.getText().toString().startsWith("Brilliance lets you browse photos"));
		// introshown records that the intro was seen; the later-start test sets it to 1 to skip
		// the dialog.
		assertEquals(1, Session.getSettings(app).getInt("introshown", 0));
		intro.findViewById(R.id.close).performClick();
		assertFalse(intro.isShowing());

		// Eight seeded users, sorted by grid so that grid order does not matter.
		assertEquals("[ansel_k, kenji_m, lena_frost, mira_lens, owen_b, priya_s, sofia_r, tomas_v]", grid(main, 8).toString());

		// the default Smiles bookmark, opened from the home screen, shows its search's photos
		ListView list = BookmarksTest.bookmarks(main, 7);
		int smiles = 0;
		// Finds the Smiles row by its label rather than assuming its position.
		while (!"Smiles".equals(text(list.getAdapter().getView(smiles, null, list).findViewById(R.id.nameinenglish)))) {
			smiles++;
		}
		list.performItemClick(null, smiles, list.getItemIdAtPosition(smiles));
		final GridView photos = (GridView) next(main, SearchStream.class).findViewById(R.id.gridview);
		// Three photos is what that search is expected to return from the test server.
		waitFor(() -> photos.getCount() == 3);
	}

	@Test
	public void laterStartKeepsSeedsAndBookmarksAndSkipsIntro() throws Exception {
		// initbookmarks false and introshown 1 set up a run that has already had its first start.
		Session.getSettings(app).edit().putBoolean("initbookmarks", false).putInt("introshown", 1).commit();
		File seeds = new File(app.getFilesDir(), "seeds.json");
		String two = "[{\"id\":1,\"username\":\"ansel_k\",\"userpic_url\":\"http://api.example/img/user/1.png\"},"
				+ "{\"id\":8,\"username\":\"priya_s\",\"userpic_url\":\"http://api.example/img/user/8.png\"}]";
		// Two users written over the seeds file; the start must neither replace it nor add
		// bookmarks.
		Files.write(seeds.toPath(), two.getBytes("UTF-8"));

		MainActivity main = start();
		assertEquals(two, new String(Files.readAllBytes(seeds.toPath()), "UTF-8"));
		assertTrue(BookmarkRecord.getDao(app).records().isEmpty());
		assertNull(ShadowDialog.getLatestDialog());
		// The home grid shows just the two users from the seeds file on disk.
		assertEquals("[ansel_k, priya_s]", grid(main, 2).toString());
	}

	/** Launches the app and returns the home screen it opens. */
	static MainActivity start() throws Exception {
		final Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		// Splash finishing marks the end of start-up, and the next activity it started must be
		// MainActivity.
		waitFor(() -> splash.isFinishing());
		return next(splash, MainActivity.class);
	}

	/** Waits for count users in the home grid and returns their usernames, sorted. */
	static TreeSet<String> grid(MainActivity main, final int count) throws Exception {
		final GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Returns only once the grid holds exactly count users. The TreeSet makes the result
		// independent of grid order, but it would fold duplicate names into one.
		waitFor(() -> grid.getCount() == count);
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < count; i++) {
			names.add(((User) grid.getItemAtPosition(i)).getUsername());
		}
		return names;
	}

	/**
	 * Takes Object so a findViewById result can be passed straight in.
	 */
	static String text(Object view) {
		return ((TextView) view).getText().toString();
	}
}
