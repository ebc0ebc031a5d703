/*
 * Checks the like, favourite and comment actions on an opened photo page against the test service,
 * signed in as demo. signIn() logs out, clears the network cache and signs in before each test.
 * open() opens a user's photo by position and keeps its Photo in the photo field for later checks.
 * Success and refusal are read from the latest toast through waitForToast(). Refusals for a
 * missing photo are also triggered directly through the task classes.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.tasks.FavoriteTask;
import com.galreza.brilliance.tasks.FragmentCommentTask;
import com.galreza.brilliance.tasks.VoteTask;
import com.lorverio.android.cache.CacheHelper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PhotoActionsTest extends AppTestBase {

	/**
	 * Set by open(), so the toast texts and service lookups can use the opened photo's name and
	 * id.
	 */
	private Photo photo;

	@Before
	public void signIn() throws Exception {
		Session.logout(RuntimeEnvironment.getApplication());
		CacheHelper.NETWORK.clear();
		signInAsDemo();
	}

	private PreviewFragment open(int userId, int position) throws Exception {
		PreviewFragment page = openPhoto(userId, position);
		photo = photoOf(page);
		return page;
	}

	private static void waitForToast(final String text) throws Exception {
		// Polls until the latest toast's text equals the expected one.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void commentIsShownAtOnceAndHeldByTheService() throws Exception {
		PreviewFragment page = open(4, 0);
		((ViewPager) page.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
		final ListView comments = (ListView) page.getView().findViewById(R.id.comments);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		TextView box = (TextView) page.getView().findViewById(R.id.comment);
		// The surrounding spaces are trimmed. The comment appears at position 0 right after Enter,
		// before the service confirms it.
		box.setText("  Cold and clear.  ");
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		assertEquals("Cold and clear.", ((Comment) comments.getAdapter().getItem(0)).getBody());
		waitFor(() -> {
			// The service's copy is the last comment in the array, so it is read from the end and
			// must carry the demo username.
			Comment[] held = Service.instance.getPhotoDetails(photo.getId(), 0, 1).getComments();
			Comment last = held[held.length - 1];
			return "Cold and clear.".equals(last.getBody()) && "demo".equals(last.getUser().getUsername());
		});
	}

	@Test
	public void likeThenLikeAgainIsRefused() throws Exception {
		PreviewFragment page = open(4, 0);
		page.getView().findViewById(R.id.like).performClick();
		waitForToast(page.getString(R.string.liked, photo.getName()));
		page.getView().findViewById(R.id.like).performClick();
		waitForToast(page.getString(R.string.vote400));
	}

	@Test
	public void favouriteIsHeldThenRefusedTwice() throws Exception {
		PreviewFragment page = open(4, 1);
		page.getView().findViewById(R.id.favorite).performClick();
		waitForToast(page.getString(R.string.favorited, photo.getName()));
		// Reads the favourites stream of user 9, which the refusal test below treats as the
		// signed-in user.
		Photo[] favs = Service.instance.getStream("user_favorites", 9, 0, 50, 1, "created_at").getPhotos();
		assertEquals(true, Arrays.stream(favs).anyMatch(p -> p.getId() == photo.getId()));
		// Favouriting the same photo a second time is refused with the favorite403 message.
		page.getView().findViewById(R.id.favorite).performClick();
		waitForToast(page.getString(R.string.favorite403));
	}

	@Test
	public void refusalsShowTheirMessages() throws Exception {
		// the signed-in user's own photo
		PreviewFragment page = open(9, 0);
		page.getView().findViewById(R.id.like).performClick();
		waitForToast(page.getString(R.string.vote403));
		// Resetting makes the latest toast text empty, so each following wait cannot match a stale
		// toast with the same text.
		ShadowToast.reset();
		// a photo the service no longer has
		Photo gone = new Photo();
		gone.setId(9999);
		gone.setName("Gone");
		Activity activity = page.getActivity();
		new VoteTask(activity, gone, 1).execute();
		waitForToast(page.getString(R.string.vote404));
		ShadowToast.reset();
		new FavoriteTask(activity, gone, true).execute();
		waitForToast(page.getString(R.string.favorite404));
		ShadowToast.reset();
		new FragmentCommentTask(page, gone, "Hello").execute();
		// A comment on the missing photo shows the same vote404 message as a vote.
		waitForToast(page.getString(R.string.vote404));
	}
}
