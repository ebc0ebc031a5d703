/*
 * Drives the bookmark feature through Robolectric activities and checks the results directly in
 * the bookmark table through a SimpleDAO. Before each test, reset() logs out, unlinks, turns the
 * intro off, clears the network cache and takes a DAO from the application context; unlink() runs
 * again after each test. Tests either toggle the bookmark label on a stream and read the rows
 * back, or seed rows with add() and then open the home screen's bookmark page through bookmarks().
 * names() and states() read the table two ways: live rows in newest-first order, and the sync
 * state of every row, deleted ones included.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.db.DeviceRecord;
import com.galreza.brilliance.db.SimpleDAO;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Bookmarks toggled on the streams, listed on the home right page, opened and deleted. */
public class BookmarksTest extends AppTestBase {

	private Context app;
	/**
	 * DAO over the bookmark rows, fetched again in reset() so each test reads the same table the
	 * activities write to.
	 */
	private SimpleDAO<BookmarkRecord> dao;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		// Logged out and unlinked, so an account or device link left by an earlier test cannot
		// change which streams load or how deletes are recorded.
		Session.logout(app);
		Session.unlink(app);
		// Turned off before any MainActivity is built in these tests.
		Session.showIntro = false;
		// Emptied so responses cached by an earlier test are not reused here.
		CacheHelper.NETWORK.clear();
		dao = BookmarkRecord.getDao(app);
	}

	@After
	public void unlink() {
		// Needed because the clear-all test links a device by saving a DeviceRecord; without this,
		// later tests would start with that link still in place.
		Session.unlink(app);
	}

	@Test
	public void bookmarkTogglesOnASearchAndOnAUserStream() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((EditText) main.findViewById(R.id.searchTermField)).setText("an");
		main.findViewById(R.id.searchbutton).performClick();
		SearchStream search = next(main, SearchStream.class);
		toggle(search, "Bookmarked");
		// The search bookmark is found by its name column, with the term given in quotes. It is
		// saved with user id 0 and an empty avatar URL, unlike the user bookmark checked below.
		BookmarkRecord term = dao.get("name", "\"an\"");
		assertEquals(0, term.getUserId());
		assertEquals("", term.getAvatarUrl());
		// Clicking the title removes the bookmark too: the wait needs both an empty table and the
		// label back at "Bookmark".
		search.findViewById(R.id.title).performClick();
		waitFor(() -> dao.records().isEmpty() && "Bookmark".equals(StartTest.text(search.findViewById(R.id.bookmark))));

		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// The grid is awaited with the expected count of 8. Its third user (position 2) is read
		// before the click so the saved row can be compared with it.
		StartTest.grid(main, 8);
		User user = (User) grid.getItemAtPosition(2);
		grid.performItemClick(null, 2, 2);
		UserStream stream = next(main, UserStream.class);
		toggle(stream, "Bookmarked");
		// A user bookmark is found by user_id and copies the user's full name and userpic URL.
		BookmarkRecord mark = dao.get("user_id", "" + user.getId());
		assertEquals(user.getFullname(), mark.getName());
		assertEquals(user.getUserpic_url(), mark.getAvatarUrl());
		// With no account linked in this test, toggling back leaves no row at all, not even one
		// marked deleted.
		toggle(stream, "Bookmark");
		assertTrue(dao.records().isEmpty());
	}

	@Test
	public void aSearchNamedLikeABookmarkedUserTogglesItsOwnBookmark() throws Exception {
		// Seeds a user bookmark, user id 3, whose name equals the search term passed to the
		// activity next.
		add(3, "Tomas Varga", "", 1000);
		Intent intent = new Intent(app, SearchStream.class).putExtra("term", "Tomas Varga");
		SearchStream search = Robolectric.buildActivity(SearchStream.class, intent).setup().get();
		waitFor(() -> true);
		// The label reads "Bookmark" even though a row with the same name exists, so the search
		// does not treat the user's row as its own bookmark.
		assertEquals("Bookmark", StartTest.text(search.findViewById(R.id.bookmark)));
		toggle(search, "Bookmarked");
		toggle(search, "Bookmark");
		// the user's bookmark stays, alone
		assertEquals("[Tomas Varga]", names().toString());
		assertEquals(3, dao.records().get(0).getUserId());
	}

	@Test
	public void listOnTheRightPageOpensASearchOrAUser() throws Exception {
		// The search row (user id -2, modified 1000) is older than the user row (modified 2000),
		// so the user row sorts first. The avatar URL is built from the test server's base URL,
		// with /v1 replaced by the image path.
		add(-2, "Popular, Nature, None", "", 1000);
		add(3, "Tomas Varga", server.getBaseUrl().replace("/v1", "/img/user/3.png"), 2000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = bookmarks(main, 2);
		// newest first, a search under its English name
		assertEquals("Tomas Varga", StartTest.text(list.getAdapter().getView(0, null, list).findViewById(R.id.nameinenglish)));
		// The stored term "Popular, Nature, None" is shown as "Popular in Nature".
		assertEquals("Popular in Nature", StartTest.text(list.getAdapter().getView(1, null, list).findViewById(R.id.nameinenglish)));

		// peekNextStartedActivity leaves the intent queued so next() can still take it below. The
		// intent carries user id -2, as the seeded row did.
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent intent = shadowOf(main).peekNextStartedActivity();
		assertEquals(-2, intent.getIntExtra("userid", 0));
		SearchStream search = next(main, SearchStream.class);
		final GridView grid = (GridView) search.findViewById(R.id.gridview);
		// the two popular Nature photos, newest first
		waitFor(() -> grid.getCount() == 2);
		assertEquals(33, ((com.galreza.brilliance.px.Photo) grid.getItemAtPosition(0)).getId());
		assertEquals(42, ((com.galreza.brilliance.px.Photo) grid.getItemAtPosition(1)).getId());

		// getNextStartedActivity removes the intent. The user row starts a UserStream whose "user"
		// extra is the user as a string, which is parsed back with the service's parser.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserStream.class.getName(), intent.getComponent().getClassName());
		User user = Service.instance.parseString(intent.getStringExtra("user"), User.class);
		assertEquals(3, user.getId());
		assertEquals("Tomas Varga", user.getFullname());
	}

	@Test
	public void longPressDeletesAfterConfirmingOnlyWhenTheSettingIsOn() throws Exception {
		// Three rows with increasing modified times, so the list shows bridge, light, an.
		add(0, "an", "", 1000);
		add(0, "light", "", 2000);
		add(0, "bridge", "", 3000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = bookmarks(main, 3);

		// Position 0 is the newest row, bridge.
		longPress(list, 0);
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Delete this bookmark?", StartTest.text(ask.findViewById(R.id.text)));
		// "No" closes the dialog and keeps all three rows.
		ask.findViewById(R.id.no).performClick();
		assertEquals("[bridge, light, an]", names().toString());
		longPress(list, 0);
		ask = ShadowDialog.getLatestDialog();
		ask.findViewById(R.id.yes).performClick();
		assertEquals(2, list.getCount());
		assertEquals("[light, an]", names().toString());

		// With confirmation turned off, a long press deletes at once. No new dialog opens, so the
		// latest dialog is still the earlier one.
		Session.getSettings(app).edit().putBoolean("bookmarks.confirmdelete", false).commit();
		longPress(list, 0);
		assertSame(ask, ShadowDialog.getLatestDialog());
		assertEquals(1, list.getCount());
		assertEquals("[an]", names().toString());
	}

	@Test
	public void clearAllPurgesOrMarksDeletedForSyncWhenAnAccountIsLinked() throws Exception {
		add(0, "an", "", 1000);
		add(-2, "Popular", "", 2000);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = bookmarks(main, 2);
		// With no linked device, clear all removes rows completely: states() reads rows of any
		// sync state and still finds none.
		clearAll(main);
		assertEquals(0, list.getCount());
		assertEquals("[]", states().toString());

		// Saving an empty DeviceRecord through Session counts as a linked account for the rest of
		// this test; unlink() removes it afterwards.
		Session.save(app, Session.getObjectMapper(), new DeviceRecord());
		add(0, "an", "", 1000);
		add(0, "light", "", 2000);
		clearAll(main);
		assertEquals(0, list.getCount());
		// records() lists only live rows, so it is empty while findChanges still returns both.
		assertTrue(dao.records().isEmpty());
		// both rows stay, marked deleted, for the sync to send
		assertEquals("[2, 2]", states().toString());
	}

	/** Clicks the bookmark label and waits for the given one. */
	private static void toggle(final BasicActivity stream, final String label) throws Exception {
		final TextView mark = (TextView) stream.findViewById(R.id.bookmark);
		mark.performClick();
		waitFor(() -> label.equals(mark.getText().toString()));
	}

	/**
	 * Writes a bookmark row directly through the DAO. modified sets the row's place in the
	 * newest-first list. These tests use user id 0 for typed terms, -2 for category searches and a
	 * positive id for users.
	 */
	private void add(int userId, String name, String avatar, long modified) {
		BookmarkRecord b = new BookmarkRecord();
		b.setUserId(userId);
		b.setName(name);
		b.setAvatarUrl(avatar);
		b.setModified(modified);
		dao.save(b);
	}

	/** Swipes to the bookmarks page and waits for count rows. */
	static ListView bookmarks(MainActivity main, final int count) throws Exception {
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		final ListView list = (ListView) main.findViewById(R.id.bookmarks);
		waitFor(() -> list.getAdapter() != null && list.getCount() == count);
		return list;
	}

	private static void longPress(ListView list, int position) {
		// Calls the long-click listener directly and requires it to return true, meaning the press
		// was consumed.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, position, list.getItemIdAtPosition(position)));
	}

	private static void clearAll(MainActivity main) {
		// Confirms the delete-all dialog with "Yes" and checks that the dialog has closed.
		main.findViewById(R.id.clearbookmarks).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("Delete all bookmarks?", StartTest.text(ask.findViewById(R.id.text)));
		ask.findViewById(R.id.yes).performClick();
		assertFalse(ask.isShowing());
	}

	/** Live bookmark names, newest first. */
	private List<String> names() {
		List<String> names = new ArrayList<String>();
		// Rows are ordered by the clause given to find(); try-with-resources closes the cursor.
		try (Cursor c = dao.find("modified desc")) {
			while (c.moveToNext()) {
				names.add(c.getString(c.getColumnIndex(BookmarkRecord.COL_NAME)));
			}
		}
		return names;
	}

	/** The sync states of all rows, the ones marked deleted included. */
	private List<Integer> states() {
		List<Integer> states = new ArrayList<Integer>();
		try (Cursor c = dao.findChanges(-1)) {
			while (c.moveToNext()) {
				states.add(c.getInt(c.getColumnIndex(BookmarkRecord.COL_SYNC_STATE)));
			}
		}
		return states;
	}
}
