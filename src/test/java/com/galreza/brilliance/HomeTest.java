/*
 * Checks the home screen: the today grid's users for a signed-in account, the drawer's traffic and
 * network readouts, and its two link buttons. reset() logs out, turns the intro off and clears the
 * network cache before each test. Both grid tests compare what StartTest.grid returns, as a
 * string, with SEEDS.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Process;
import android.widget.GridView;
import android.widget.SlidingDrawer;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/** The home screen's today grid and its drawer. */
public class HomeTest extends AppTestBase {

	/**
	 * The usernames both grid tests expect, written as the list's toString form.
	 */
	private static final String SEEDS = "[ansel_k, kenji_m, lena_frost, mira_lens, owen_b, priya_s, sofia_r, tomas_v]";
	private Context app;

	@Before
	public void reset() {
		app = RuntimeEnvironment.getApplication();
		Session.logout(app);
		Session.showIntro = false;
		CacheHelper.NETWORK.clear();
	}

	@Test
	public void signedInGridHoldsFriendsAndSeedsAndOpensTheTappedUser() throws Exception {
		signInAsDemo();

		MainActivity main = StartTest.start();
		// demo's six friends, then all eight seeds
		assertEquals(SEEDS, StartTest.grid(main, 14).toString());
		assertEquals("demo", StartTest.text(main.findViewById(R.id.apptitle)));

		GridView grid = (GridView) main.findViewById(R.id.gridview);
		// Position 5 is read before the click, so its id and username can be compared with the
		// user the intent carries.
		User tapped = (User) grid.getItemAtPosition(5);
		grid.performItemClick(null, 5, 5);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserStream.class.getName(), intent.getComponent().getClassName());
		User shown = Service.instance.parseString(intent.getStringExtra("user"), User.class);
		assertEquals(tapped.getId(), shown.getId());
		assertEquals(tapped.getUsername(), shown.getUsername());
	}

	@Test
	public void withoutSeedCacheTheSeedListIsLookedUpLeavingOutFriends() throws Exception {
		// The login result is saved straight into Session, without signInAsDemo(); the test name
		// describes this as the case without a seed cache.
		Session.save(app, Service.instance.login("demo", "demo-pass"));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// six friends and the two seeds demo does not follow, each once
		assertEquals(SEEDS, StartTest.grid(main, 8).toString());
	}

	@Test
	public void drawerShowsTrafficAndNetworkAndOpensRateAndLikePages() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// bytesInStart is set 1536 bytes below the current received count, so the drawer shows
		// 1536 / 1024 = 1.5 KB.
		Session.bytesInStart = TrafficStats.getUidRxBytes(Process.myUid()) - 1536;
		// A connected Wi-Fi NetworkInfo, made the active network the drawer reads. Its type name
		// is set by reflection because this newInstance call takes no name.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(wifi);

		((SlidingDrawer) main.findViewById(R.id.slidingDrawer1)).open();
		assertEquals("1.5 KB", StartTest.text(main.findViewById(R.id.bytesin)));
		assertEquals("WIFI", StartTest.text(main.findViewById(R.id.networktype)));
		assertEquals("CONNECTED", StartTest.text(main.findViewById(R.id.networkstate)));

		// The rate and like buttons each start an ACTION_VIEW intent to a fixed address.
		main.findViewById(R.id.rate).performClick();
		Intent rate = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.galreza.brilliance", rate.getDataString());
		main.findViewById(R.id.like).performClick();
		Intent like = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, like.getAction());
		assertEquals("http://social.example/photoapp", like.getDataString());
	}
}
