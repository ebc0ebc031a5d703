/*
 * Walks the options menu of each screen, first logged out and then signed in, and checks which
 * activity each item starts. walk() fills a PopupMenu's Menu through the screen's
 * onCreateOptionsMenu, selects each listed item and maps its id to the expected class. Only the
 * my-account item depends on the sign-in state, so each caller passes the screen that item should
 * open.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.widget.PopupMenu;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MenuTest extends AppTestBase {

	@Test
	public void everyScreenMenuOpensHomeTransfersSettingsAndTheAccount() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Session.logout(app);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// While logged out, "my account" opens AccountLogin.
		walk(main, AccountLogin.class, R.id.transfers, R.id.settings, R.id.myaccount);
		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		walk(transfers, AccountLogin.class, R.id.home, R.id.settings, R.id.myaccount);

		Session.save(app, Service.instance.login("demo", "demo-pass"));
		// After the session is saved, the same main screen sends "my account" to Account.
		walk(main, Account.class, R.id.myaccount);
		main.search("fox");
		// main.search starts a SearchStream, whose menu is then walked.
		walk(next(main, SearchStream.class), Account.class, R.id.home, R.id.transfers, R.id.settings, R.id.myaccount);
		BasicActivity.showUserStream(main, null, Service.instance.getUser("mira_lens"), false, false);
		walk(next(main, UserStream.class), Account.class, R.id.home, R.id.transfers, R.id.settings, R.id.myaccount);
		// The account screen's own menu is walked without the my-account item.
		walk(Robolectric.buildActivity(Account.class).setup().get(), Account.class, R.id.home, R.id.transfers, R.id.settings);
	}

	/**
	 * Selects each item of the screen's options menu and checks the screen it opens; account is
	 * the one my account should open.
	 */
	private static void walk(Activity screen, Class<?> account, int... items) {
		// A PopupMenu with no anchor only provides an empty Menu for the screen to fill.
		Menu menu = new PopupMenu(screen, null).getMenu();
		screen.onCreateOptionsMenu(menu);
		for (int id : items) {
			assertTrue(screen.onOptionsItemSelected(menu.findItem(id)));
			Intent intent = shadowOf(screen).getNextStartedActivity();
			// home maps to MainActivity, transfers to Transfers, settings to Settings, and any
			// other id to the account class passed in.
			Class<?> expected = id == R.id.home ? MainActivity.class : id == R.id.transfers ? Transfers.class
					: id == R.id.settings ? Settings.class : account;
			assertEquals(expected.getName(), intent.getComponent().getClassName());
			if (id == R.id.home) {
				// Going home must clear the activities above MainActivity.
				assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
			}
		}
	}
}
