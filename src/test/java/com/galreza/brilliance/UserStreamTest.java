/*
 * Checks the UserStream screen: its photo grid, profile, favourites, followers and friends panes,
 * paging, recycled cells, an unreadable user extra and reopening from the cache. open starts the
 * screen with a User that holds only values copied from the test service's full user, so
 * everything else on screen has to be fetched by the screen itself. The network cache is cleared
 * before each test, so a second open of the same user within one test may be served from it.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.brilliance.net.DownloadService;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class UserStreamTest extends AppTestBase {

	@Before
	public void reset() {
		CacheHelper.NETWORK.clear();
	}

	/** Opens the user's stream the way history and bookmarks do: with id, name and picture only. */
	private static UserStream open(int userId) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// The full user only supplies the values copied below.
		User full = Service.instance.getUser(userId);
		User user = new User();
		user.setId(userId);
		user.setFullname(full.getFullname());
		user.setUserpic_url(full.getUserpic_url());
		BasicActivity.showUserStream(host, null, user, false, false);
		return next(host, UserStream.class);
	}

	@Test
	public void showsPhotosProfileFavouritesFollowersAndFriendsAndLongPressDownloads() throws Exception {
		final UserStream stream = open(1);
		// The title comes from the full name copied into the partial user.
		assertEquals("Ansel Kovac", ((TextView) stream.findViewById(R.id.title)).getText().toString());
		final GridView grid = (GridView) stream.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 6);

		// left, center and right are pane views of the screen; the right one is reached by moving
		// pager to item 2.
		ListView details = (ListView) stream.left.findViewById(R.id.details);
		// City and counts are not in the partial user, so their presence shows the profile was
		// fetched.
		assertEquals("Reykjavik", row(details, R.string.city));
		assertEquals("7", row(details, R.string.friends));
		assertEquals("6", row(details, R.string.photos));
		assertEquals("Ice, light and long exposures in the north.",
				((TextView) stream.left.findViewById(R.id.description)).getText().toString());
		final GridView favs = (GridView) stream.left.findViewById(R.id.favs);
		// Favourites load on their own, so the wait also covers the adapter being set.
		waitFor(() -> favs.getAdapter() != null && favs.getAdapter().getCount() == 3);
		assertEquals(View.VISIBLE, favs.getVisibility());

		// the followers strip holds the user's friends; a tap opens one's stream
		GridView followers = (GridView) stream.center.findViewById(R.id.followers);
		assertEquals(View.VISIBLE, followers.getVisibility());
		assertEquals(7, followers.getAdapter().getCount());
		User follower = (User) followers.getAdapter().getItem(0);
		followers.performItemClick(null, 0, 0);
		Intent opened = shadowOf(stream).getNextStartedActivity();
		// The started intent carries the user as JSON under "user", and parsing it back must give
		// the tapped follower's id.
		assertEquals(follower.getId(), Service.instance.parseString(opened.getStringExtra("user"), User.class).getId());

		stream.pager.setCurrentItem(2);
		final ListView friends = (ListView) stream.right.findViewById(R.id.rightfriends);
		waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 7);

		Photo photo = (Photo) grid.getAdapter().getItem(1);
		// Calls the long-click listener directly with position 1 and its child view.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1);
		// The download is a DownloadService start on the application, with the owner's username as
		// blogtitle and the photo as JSON.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		assertEquals("ansel_k", service.getStringExtra("blogtitle"));
		assertEquals(photo.getId(), Service.instance.parseString(service.getStringExtra("photo"), Photo.class).getId());
		// The toast names the photo by getSafeName.
		assertEquals(stream.getString(R.string.saving, photo.getSafeName()), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRecycledCellKeepsNoTextOfItsEarlierPhotoOrFriend() throws Exception {
		// Single-column mode is turned on before the screen opens, and the cell checks below rely
		// on it.
		Session.getSettings(RuntimeEnvironment.getApplication()).edit().putBoolean("browse.singlecolumn", true).commit();
		final UserStream stream = open(1);
		final GridView grid = (GridView) stream.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 6);
		View cell = stream.adapter.getView(0, null, grid);
		assertEquals("Black Sand Morning", StartTest.text(cell.findViewById(R.id.titleLine)));
		// a photo with no name, description, counts or rating
		Photo bare = new Photo();
		bare.setImage_url(stream.adapter.getItem(0).getImage_url());
		stream.adapter.add(bare);
		// Rebinding the same cell to the bare photo at position 6 must blank every text field
		// rather than keep photo 0's text.
		stream.adapter.getView(6, cell, grid);
		for (int id : new int[] { R.id.titleLine, R.id.description, R.id.views, R.id.rating }) {
			assertEquals("", StartTest.text(cell.findViewById(id)));
		}

		stream.pager.setCurrentItem(2);
		final ListView friends = (ListView) stream.right.findViewById(R.id.rightfriends);
		waitFor(() -> friends.getAdapter() != null && friends.getAdapter().getCount() == 7);
		View row = stream.fladapter.getView(0, null, friends);
		assertFalse(StartTest.text(row.findViewById(R.id.imagecount)).isEmpty());
		User none = new User();
		none.setUserpic_url(stream.fladapter.getItem(0).getUserpic_url());
		stream.fladapter.add(none);
		// The same check for the friends list: the count shown for friend 0 must not survive into
		// a row for a user with none.
		stream.fladapter.getView(7, row, friends);
		assertEquals("", StartTest.text(row.findViewById(R.id.imagecount)));
	}

	@Test
	public void anUnreadableUserClosesTheScreen() {
		// A lone "{" cannot be parsed as a user.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserStream.class).putExtra("user", "{");
		// Only create is run, and the screen must already be finishing.
		assertTrue(Robolectric.buildActivity(UserStream.class, intent).create().get().isFinishing());
	}

	@Test
	public void scrollingToTheEndFetchesTheNextPageOnlyAfterAFullPage() throws Exception {
		final UserStream full = open(10);
		final GridView grid = (GridView) full.findViewById(R.id.gridview);
		// User 10's first page holds 12 photos.
		waitFor(() -> grid.getAdapter().getCount() == 12);
		// Selecting the last one reaches the end of the grid, which fetches the next page; its one
		// photo becomes the 13th.
		grid.setSelection(11);
		waitFor(() -> grid.getAdapter().getCount() == 13);
		assertEquals("Larch Study IX", ((Photo) grid.getAdapter().getItem(12)).getName());

		// a first page shorter than a page is all there is
		final UserStream small = open(1);
		final GridView smallGrid = (GridView) small.findViewById(R.id.gridview);
		waitFor(() -> smallGrid.getAdapter().getCount() == 6);
		smallGrid.setSelection(5);
		waitFor(() -> smallGrid.getLastVisiblePosition() == 5);
		// User 1's first page has only 6 photos, so reaching its end fetches nothing and
		// pageNumber stays 0.
		assertEquals(0, small.pageNumber);
	}

	@Test
	public void openedAgainFromTheCacheTheStreamStillCompletesTheProfileAndShowsFriends() throws Exception {
		final GridView first = (GridView) open(1).findViewById(R.id.gridview);
		waitFor(() -> first.getAdapter().getCount() == 6);
		// The network cache is not cleared between the two opens, so this one may be served from
		// it; the profile and followers must still fill in.
		final UserStream again = open(1);
		final GridView grid = (GridView) again.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 6);
		assertEquals("Reykjavik", row((ListView) again.left.findViewById(R.id.details), R.string.city));
		assertEquals(7, ((GridView) again.center.findViewById(R.id.followers)).getAdapter().getCount());
	}
}
