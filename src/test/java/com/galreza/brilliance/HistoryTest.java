/*
 * Runs one flow over the history page of MainActivity: users are opened from the today grid, the
 * recorded rows are read, opened, deleted and cleared, and finally turning tracking off is shown
 * to stop recording. State is reset inline before the activity is built: logged out, unlinked and
 * network cache cleared. Rows are checked both through the ListView adapter and directly through
 * HistoryRecord's DAO.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.db.HistoryRecord;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Opened users are recorded and listed on the home left page, to open, delete or clear. */
public class HistoryTest extends AppTestBase {

	@Test
	public void openedUsersAreListedNewestFirstThenOpenedDeletedAndCleared() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Session.logout(app);
		Session.unlink(app);
		CacheHelper.NETWORK.clear();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		StartTest.grid(main, 8);
		GridView grid = (GridView) main.findViewById(R.id.gridview);
		User first = (User) grid.getItemAtPosition(0);
		User second = (User) grid.getItemAtPosition(1);
		// Opens the first user, then the second, then the first again. The 5 ms sleeps give each
		// open a later time, so the newest-first order is first, then second.
		grid.performItemClick(null, 0, 0);
		Thread.sleep(5);
		grid.performItemClick(null, 1, 1);
		Thread.sleep(5);
		grid.performItemClick(null, 0, 0);
		// Drops the UserStream intents these clicks queued, so the later getNextStartedActivity
		// sees only the one from the history click.
		shadowOf(main).clearNextStartedActivities();

		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(0);
		// Page 0 of the pager holds the history list.
		final ListView list = (ListView) main.findViewById(R.id.history);
		waitFor(() -> list.getAdapter() != null && list.getCount() == 2);
		// opening a user again moves its row up instead of adding one
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(first.getFullname(), StartTest.text(row.findViewById(R.id.title)));
		// The time is shown relative to now, not as a date.
		assertEquals("less than a minute ago", StartTest.text(row.findViewById(R.id.timestamp)));
		assertEquals(second.getFullname(), StartTest.text(list.getAdapter().getView(1, null, list).findViewById(R.id.title)));

		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(UserStream.class.getName(), intent.getComponent().getClassName());
		assertEquals(second.getId(), Service.instance.parseString(intent.getStringExtra("user"), User.class).getId());

		// A long press on row 0 deletes it without a dialog, leaving one row.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0)));
		assertEquals(1, list.getCount());
		// Clearing history asks for no confirmation here: the list and the table are both empty
		// right away.
		main.findViewById(R.id.clearhistory).performClick();
		assertEquals(0, list.getCount());
		assertTrue(HistoryRecord.getDao(app).records().isEmpty());

		// with tracking off, opening a user leaves no trace
		Session.getSettings(app).edit().putBoolean("today.trackblogs", false).commit();
		grid.performItemClick(null, 0, 0);
		assertTrue(HistoryRecord.getDao(app).records().isEmpty());
	}
}
