/*
 * Exercises the account screen after a real sign-in as demo against the local API server that
 * AppTestBase starts. Each test begins signed out with an empty network cache, so every list comes
 * from fresh requests. The grid is read first, then the favourites and friends lists on the
 * pager's side pages once their adapters fill. Other tests cover the merged flow setting, logout
 * from the options menu, and which sign-in screen a signed-out start forwards to.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.Adapter;
import android.widget.AdapterView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.User;
import com.lorverio.android.cache.CacheHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AccountTest extends AppTestBase {

	private Application app;

	/**
	 * Session state and the static network cache outlive a single test, so clearing both stops one
	 * test's sign-in or cached pages from feeding the next.
	 */
	@Before
	public void signedOut() {
		app = RuntimeEnvironment.getApplication();
		Session.logout(app);
		CacheHelper.NETWORK.clear();
	}

	@Test
	public void showsFriendsPhotosOwnFavouritesAndFriends() throws Exception {
		Account account = signIn();
		AdapterView<?> grid = (AdapterView<?>) account.findViewById(R.id.gridview);
		// Loading happens in the background; waitFor idles the main looper until rows arrive, and
		// the ids are then compared in adapter order.
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// the newest photos of the users demo follows, a page of 12
		assertEquals(Arrays.asList(52, 2, 6, 3, 7, 4, 5, 14, 11, 12, 15, 13), photoIds(grid.getAdapter()));

		ViewPager pager = (ViewPager) account.findViewById(R.id.viewpager);
		// Page 0 holds the left panel with favourites and page 2 the right panel with friends; the
		// test moves to each page before waiting for its list.
		pager.setCurrentItem(0);
		AdapterView<?> favourites = (AdapterView<?>) account.left.findViewById(R.id.favorites);
		waitFor(() -> favourites.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList(1, 10, 13, 24, 33, 38), photoIds(favourites.getAdapter()));
		// the viewer goes on where the favourites list, a page of 50, ends
		favourites.performItemClick(null, 1, 1);
		Intent viewer = shadowOf(account).getNextStartedActivity();
		assertEquals(ViewPhoto.class.getName(), viewer.getComponent().getClassName());
		// Position 1 lies on page 0, since a page of 50 holds positions 0 to 49.
		assertEquals(0, viewer.getIntExtra("pagenumber", -1));
		assertEquals(50, viewer.getIntExtra("pagesize", -1));

		pager.setCurrentItem(2);
		AdapterView<?> friends = (AdapterView<?>) account.right.findViewById(R.id.rightfriends);
		waitFor(() -> friends.getAdapter().getCount() > 0);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < friends.getAdapter().getCount(); i++) {
			names.add(((User) friends.getAdapter().getItem(i)).getUsername());
		}
		assertEquals(Arrays.asList("mira_lens", "tomas_v", "lena_frost", "kenji_m", "sofia_r", "owen_b"), names);
	}

	@Test
	public void mergedFlowAddsFriendsFavouritesOnceNewestFirst() throws Exception {
		// The flag is stored before signing in so that it is already set when the account screen
		// starts.
		Session.getSettings(app).edit().putBoolean("dashboard.flow", true).commit();
		Account account = signIn();
		AdapterView<?> grid = (AdapterView<?>) account.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// 10 photos of the friends, then 10, 20 and 36 that friends favourited; 11, 6 and 4 are
		// favourites already among the 10
		assertEquals(Arrays.asList(52, 2, 6, 3, 7, 4, 5, 10, 14, 11, 12, 20, 36), photoIds(grid.getAdapter()));
	}

	@Test
	public void logOutFromTheMenu() throws Exception {
		Account account = signIn();
		// select runs the screen's own menu handlers; true means the logout item was handled.
		assertTrue(select(account, R.id.logout));
		assertFalse(Session.loggedIn(app));
		// Logout must also delete the stored user file, not only clear the session.
		assertFalse(Session.getUserFile(app).exists());
		assertTrue(account.isFinishing());
		Intent home = shadowOf(account).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
		// CLEAR_TOP makes the main screen close the screens above it instead of stacking a new
		// copy.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	@Test
	public void signedOutItOpensTheSignInScreenTheSettingChooses() throws Exception {
		// With no session the account screen finishes at once and forwards to a sign-in screen,
		// and NO_HISTORY keeps that screen off the back stack.
		Account account = Robolectric.buildActivity(Account.class).setup().get();
		assertTrue(account.isFinishing());
		Intent web = shadowOf(account).getNextStartedActivity();
		assertEquals(AccountLogin.class.getName(), web.getComponent().getClassName());
		assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

		// With login.xauth on, the same start must forward to the password screen instead.
		Session.getSettings(app).edit().putBoolean("login.xauth", true).commit();
		next(Robolectric.buildActivity(Account.class).setup().get(), XauthLogin.class);
	}

	/** Signs in as demo on the password screen, which then opens the account screen. */
	private Account signIn() throws Exception {
		return next(signInAsDemo(), Account.class);
	}

	private static List<Integer> photoIds(Adapter adapter) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < adapter.getCount(); i++) {
			ids.add(((Photo) adapter.getItem(i)).getId());
		}
		return ids;
	}

}
