/*
 * Checks searching from MainActivity by a typed term, by a category from the menu list and by the
 * advanced search dialog, each ending in a SearchStream whose photo grid and user list are read
 * back. reset() logs out, turns the intro off and clears the network cache before each test.
 * photos() and users() wait for a stream's grid or its second page and return ids or usernames.
 * position() and select() find adapter items by their string form. readsInFull() compares a
 * TextView's inner width with the measured width of its text.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.User;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Search by a typed term (photos paged on scroll, matching users on the second
 * page), by category and by the advanced search dialog.
 */
public class SearchTest extends AppTestBase {

	@Before
	public void reset() {
		Session.logout(RuntimeEnvironment.getApplication());
		Session.showIntro = false;
		CacheHelper.NETWORK.clear();
	}

	@Test
	public void typedTermShowsPhotosPagedOnScrollAndUsers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText field = (EditText) main.findViewById(R.id.searchTermField);
		// A one-letter term starts no activity, so no intent is queued.
		field.setText("a");
		main.findViewById(R.id.searchbutton).performClick();
		assertNull(shadowOf(main).getNextStartedActivity());

		field.setText("an");
		main.findViewById(R.id.searchbutton).performClick();
		SearchStream search = next(main, SearchStream.class);
		assertEquals("an", ((TextView) search.findViewById(R.id.title)).getText().toString());
		final GridView grid = (GridView) search.findViewById(R.id.gridview);
		// Photos load 10 at a time. Selecting the last loaded item (9, then 19) loads the next
		// page, and the third page adds the remaining 7 for 27.
		waitFor(() -> grid.getCount() == 10);
		grid.setSelection(9);
		waitFor(() -> grid.getCount() == 20);
		grid.setSelection(19);
		// all 27 photos that match "an"
		waitFor(() -> grid.getCount() == 27);

		assertEquals("[ansel_k, kenji_m, demo]", users(search).toString());
	}

	@Test
	public void singleWordUsernameComesFirstAmongUsers() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		EditText field = (EditText) main.findViewById(R.id.searchTermField);
		field.setText("tomas_v");
		// Pressing Enter in the field starts the search just as the button does.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		SearchStream search = next(main, SearchStream.class);
		// the exact user, then the search's own match
		assertEquals("[tomas_v, tomas_v]", users(search).toString());

		// Searching by the full name lists the user once.
		field.setText("Tomas Varga");
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("[tomas_v]", users(next(main, SearchStream.class)).toString());
	}

	@Test
	public void categoryFromTheMenuListShowsItsPopularPhotos() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The menu button shows the category list, and picking an item hides it again.
		main.findViewById(R.id.menubutton).performClick();
		ListView cats = (ListView) main.findViewById(R.id.categories);
		assertEquals(View.VISIBLE, cats.getVisibility());
		cats.performItemClick(null, position(cats, "Nature"), 0);
		assertEquals(View.GONE, cats.getVisibility());
		SearchStream search = next(main, SearchStream.class);
		assertEquals("Nature", ((TextView) search.findViewById(R.id.title)).getText().toString());
		// the two Nature photos rated 80 or more
		assertEquals("[33, 42]", photos(search, 2, null).toString());
	}

	@Test
	public void advancedSearchJoinsItsChoicesAndShowsTheEnglishName() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView cats = (ListView) main.findViewById(R.id.bcats);
		// The first item of this list opens the advanced search dialog.
		cats.performItemClick(null, 0, 0);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		select(dialog, R.id.feature, "Popular");
		select(dialog, R.id.include, "Landscapes");
		select(dialog, R.id.exclude, "City and Architecture");
		select(dialog, R.id.sort, "Rating");
		// Runs the main looper's pending work so the spinners show their new selections before
		// their widths are measured.
		shadowOf(Looper.getMainLooper()).idle();
		// the dialog is wide enough to show each chosen value and the Search label in full
		for (int id : new int[] { R.id.feature, R.id.include, R.id.exclude, R.id.sort }) {
			readsInFull((TextView) ((Spinner) dialog.findViewById(id)).getSelectedView());
		}
		readsInFull((TextView) dialog.findViewById(R.id.search));
		dialog.findViewById(R.id.search).performClick();

		Intent intent = shadowOf(main).peekNextStartedActivity();
		// The term joins the four choices with ", ", and the sort is lower case. The user id is
		// -2, as for the category bookmark in the bookmark tests.
		assertEquals("Popular, Landscapes, City and Architecture, rating", intent.getStringExtra("term"));
		assertEquals(-2, intent.getIntExtra("userid", 0));
		SearchStream search = next(main, SearchStream.class);
		// The title spells the choices out in words: "in" for include, "without" for exclude,
		// "sorted by" for the sort.
		assertEquals("Popular in Landscapes without City and Architecture sorted by Rating",
				((TextView) search.findViewById(R.id.title)).getText().toString());
		// 11 popular Landscapes photos, the first page of 10 by rating
		List<Integer> ids = photos(search, 10, "Landscapes");
		assertEquals("[10, 1, 20, 2, 39, 11, 48, 21, 40, 30]", ids.toString());
	}

	private static int position(AdapterView<?> list, String label) {
		for (int i = 0; i < list.getCount(); i++) {
			// Compares String.valueOf of each item, so adapters holding strings or other objects
			// both work. A missing label fails the test with the label as the message.
			if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
				return i;
			}
		}
		throw new AssertionError(label);
	}

	private static void readsInFull(TextView view) {
		// Room is the view width minus its total padding, compound drawables included. The
		// measured text width must fit in it, or the text would be cut off.
		int room = view.getWidth() - view.getTotalPaddingLeft() - view.getTotalPaddingRight();
		assertTrue(view.getText() + " in " + room, room >= view.getPaint().measureText(view.getText().toString()));
	}

	private static void select(Dialog dialog, int spinner, String label) {
		Spinner s = (Spinner) dialog.findViewById(spinner);
		s.setSelection(position(s, label));
	}

	/** Waits for count photos in the search's grid, checks their category, returns their ids. */
	private static List<Integer> photos(SearchStream search, final int count, String category) throws Exception {
		final GridView grid = (GridView) search.findViewById(R.id.gridview);
		waitFor(() -> grid.getCount() == count);
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			Photo p = (Photo) grid.getItemAtPosition(i);
			if (category != null) {
				// Session.getCategories() maps the photo's category number to a name, which must
				// equal the expected category.
				assertEquals(category, Session.getCategories().get(p.getCategory()));
			}
			ids.add(p.getId());
		}
		return ids;
	}

	/** Swipes to the users page and returns the usernames listed there. */
	private static List<String> users(SearchStream search) throws Exception {
		((ViewPager) search.findViewById(R.id.viewpager)).setCurrentItem(1);
		// Page 1 of the stream's pager holds the users. The wait needs a non-empty adapter, so an
		// empty user list never satisfies it.
		final ListView list = (ListView) search.findViewById(R.id.rightlist);
		waitFor(() -> list.getAdapter() != null && !list.getAdapter().isEmpty());
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((User) list.getItemAtPosition(i)).getUsername());
		}
		return names;
	}
}
