package com.galreza.brilliance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ListView;
import android.view.Menu;
import android.widget.PopupMenu;
import android.widget.TextView;

import apiserver.ApiServer;

import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.lorverio.android.util.Tuple;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the API stand-in on this machine, points the app and the JVM's HTTP proxy at it, and
 * waits for the app's background work while running the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static ApiServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = ApiServer.start(0);
		System.setProperty("brilliance.api", server.getBaseUrl());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/** Points the app's API calls at a closed port, as when the network is down, or back. */
	public static void offline(boolean off) {
		System.setProperty("brilliance.api", off ? "http://127.0.0.1:1/v1" : server.getBaseUrl());
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	/** The activity that the given one started last, created and resumed. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Opens the user's stream as a tap on the user does. */
	public static UserStream openStream(int userId) throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		BasicActivity.showUserStream(host, null, Service.instance.getUser(userId), false, false);
		return next(host, UserStream.class);
	}

	/** Opens the user's stream, taps the photo at the position and returns its viewer page. */
	public static PreviewFragment openPhoto(int userId, final int position) throws Exception {
		UserStream stream = openStream(userId);
		final GridView grid = (GridView) stream.findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() > position);
		grid.performItemClick(grid.getChildAt(position), position, position);
		ViewPhoto viewer = next(stream, ViewPhoto.class);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.fragmentpager);
		waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == position);
		final PreviewFragment page = (PreviewFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, position);
		waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.like) != null);
		return page;
	}

	/** The photo that a viewer page shows. */
	public static Photo photoOf(PreviewFragment page) throws Exception {
		return Service.instance.parseString(page.getArguments().getString("photo"), Photo.class);
	}

	/** The value of the details row with the given label. */
	public static String row(ListView details, int label) {
		for (int i = 0; i < details.getAdapter().getCount(); i++) {
			Tuple<?, ?, ?> t = (Tuple<?, ?, ?>) details.getAdapter().getItem(i);
			if (details.getContext().getString(label).equals(t.first)) {
				return String.valueOf(t.second);
			}
		}
		return null;
	}

	/** Signs in as demo on the password screen, as a user does; the screen then finishes. */
	public static XauthLogin signInAsDemo() throws Exception {
		final XauthLogin login = Robolectric.buildActivity(XauthLogin.class).setup().get();
		((TextView) login.findViewById(R.id.username)).setText("demo");
		((TextView) login.findViewById(R.id.password)).setText("demo-pass");
		login.findViewById(R.id.login).performClick();
		waitFor(() -> login.isFinishing());
		return login;
	}

	/** Picks the item with the given id from the screen's own options menu. */
	public static boolean select(Activity activity, int id) {
		Menu menu = new PopupMenu(activity, null).getMenu();
		activity.onCreateOptionsMenu(menu);
		return activity.onOptionsItemSelected(menu.findItem(id));
	}
}
