/*
 * Checks the ViewPhoto pager opened from a search or a user stream: the full image, the details
 * drawer, comments, loading more entries near the end, and a user entry. It also checks what
 * happens when fetches fail while offline is on, and that rebinding a view to the cached thumbnail
 * it already shows leaves that bitmap usable. Pages are fragments got from the pager's
 * FragmentStatePagerAdapter through instantiateItem. Tests that fetch clear the network cache
 * first.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.galreza.brilliance.px.Comment;
import com.galreza.brilliance.tasks.FragmentCommentsTask;
import com.galreza.brilliance.tasks.FragmentLoadImageJob;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.lorverio.android.cache.CacheHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class ViewPhotoTest extends AppTestBase {

	@Test
	public void showsFullPhotoDetailsCommentsAndPagesOnToTheUserEntry() throws Exception {
		CacheHelper.NETWORK.clear();
		// a single word search that is a username, as the home screen starts it
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchStream.class).putExtra("term", "jonas_h");
		SearchStream search = Robolectric.buildActivity(SearchStream.class, intent).setup().get();
		final GridView grid = (GridView) search.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() == 10);
		grid.setSelection(3);
		// The tap needs the cell on screen, so the grid is scrolled until position 3 is in the
		// visible range.
		waitFor(() -> grid.getFirstVisiblePosition() <= 3 && grid.getLastVisiblePosition() >= 3);
		// getChildAt counts from the first visible cell: with the first visible at 2, child 1 is
		// position 3.
		grid.performItemClick(grid.getChildAt(3 - grid.getFirstVisiblePosition()), 3, 3);

		ViewPhoto viewer = next(search, ViewPhoto.class);
		final ViewPager pager = (ViewPager) viewer.findViewById(R.id.fragmentpager);
		waitFor(() -> pager.getAdapter() != null && pager.getCurrentItem() == 3);
		final FragmentStatePagerAdapter pages = (FragmentStatePagerAdapter) pager.getAdapter();
		// instantiateItem returns the fragment the adapter holds for that position.
		PreviewFragment page = (PreviewFragment) pages.instantiateItem(pager, 3);
		final ImageView preview = (ImageView) page.getView().findViewById(R.id.preview);
		waitFor(() -> preview.getDrawable() != null);
		// A width of 900 pixels shows the full-size image, not a thumbnail.
		assertEquals(900, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
		// Tapping the preview opens the details drawer.
		preview.performClick();
		assertTrue(((SlidingDrawer) page.getView().findViewById(R.id.slidingDrawer1)).isOpened());
		assertEquals("Eyes of the eagle owl", ((TextView) page.getView().findViewById(R.id.description)).getText().toString());
		ListView details = (ListView) page.getView().findViewById(R.id.details);
		assertEquals("Animals", row(details, R.string.category));

		((ViewPager) page.getView().findViewById(R.id.viewpager)).setCurrentItem(2);
		final ListView comments = (ListView) page.getView().findViewById(R.id.comments);
		waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getCount() == 1);
		assertEquals("What a moment.", ((Comment) comments.getAdapter().getItem(0)).getBody());
		// The camera row is checked only after the comments have loaded.
		assertEquals("Canon EOS 60D", row(details, R.string.camera));

		// the next page is fetched only near the end of the list
		pager.setCurrentItem(7);
		waitFor(() -> pager.getCurrentItem() == 7);
		// At item 7 of 10, nothing more has been fetched.
		assertEquals(10, pages.getCount());
		pager.setCurrentItem(8);
		// Moving to item 8 fetches more, and the count grows to 14.
		waitFor(() -> pages.getCount() == 14);
		pager.setCurrentItem(10);
		final UserPreviewFragment user = (UserPreviewFragment) pages.instantiateItem(pager, 10);
		waitFor(() -> user.getView() != null);
		assertEquals("jonas_h", ((TextView) user.getView().findViewById(R.id.titleLine)).getText().toString());
	}

	@Test
	public void aNextPageThatFailsIsAskedForAgain() throws Exception {
		CacheHelper.NETWORK.clear();
		final ViewPager pager = (ViewPager) openPhoto(10, 0).getActivity().findViewById(R.id.fragmentpager);
		final String networkError = pager.getContext().getString(R.string.error_network);
		// offline is undone in finally, so a failed wait cannot leave later tests without a
		// network.
		offline(true);
		try {
			pager.setCurrentItem(10);
			waitFor(() -> networkError.equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			offline(false);
		}
		// After the failed fetch the count stays at 12.
		assertEquals(12, pager.getAdapter().getCount());
		pager.setCurrentItem(11);
		// Moving to item 11 asks for the same entries again, and this time one is added.
		waitFor(() -> pager.getAdapter().getCount() == 13);
	}

	@Test
	public void commentsThatFailAfterTheirPageIsGoneShowNoMessage() throws Exception {
		CacheHelper.NETWORK.clear();
		PreviewFragment page = openPhoto(10, 0);
		ViewPager pages = (ViewPager) page.getView().findViewById(R.id.viewpager);
		offline(true);
		try {
			pages.setCurrentItem(2);
			// the viewer moves on two photos, which removes the page, while its comments load
			((ViewPager) page.getActivity().findViewById(R.id.fragmentpager)).setCurrentItem(2, false);
			// A log entry under FragmentCommentsTask's tag shows the comments task has ended with
			// its failure.
			waitFor(() -> !ShadowLog.getLogsForTag(FragmentCommentsTask.class.getName()).isEmpty());
		} finally {
			offline(false);
		}
		// The page is no longer attached, and its failure must show no toast.
		assertFalse(page.isAdded());
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nativeGraphicsShowTheFullPhotoAndCachedThumbnails() throws Exception {
		CacheHelper.NETWORK.clear();
		final ImageView preview = (ImageView) openPhoto(10, 0).getView().findViewById(R.id.preview);
		waitFor(() -> preview.getDrawable() != null);
		// Native graphics decode the real image, and it must be 900 pixels wide here too.
		assertEquals(900, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

		// opened again, the stream reads its thumbnails back from their cache files
		final GridView grid = (GridView) openStream(10).findViewById(R.id.gridview);
		waitFor(() -> grid.getChildCount() > 0);
		final ImageView icon = (ImageView) grid.getChildAt(0).findViewById(R.id.icon);
		// A drawable holding a bitmap means the thumbnail was read back.
		waitFor(() -> ((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
	}

	@Test
	public void bindingAViewAgainToTheImageItShowsKeepsThatImage() {
		String url = "http://127.0.0.1/img/user/1.png";
		Bitmap shown = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
		// The bitmap is put in the thumbnail cache under a key made of the 72x72 size and the
		// URL's hash code.
		CacheHelper.THUMBNAILS.put("img.72.72." + url.hashCode() + ".jpg", shown);
		ImageView view = new ImageView(RuntimeEnvironment.getApplication());
		// Each job type binds the same view to the same URL twice, so later binds find the view
		// already showing this bitmap.
		for (int i = 0; i < 2; i++) {
			new FragmentLoadImageJob(null, null, view, url, null, 72, 72, true).setFromCacheRecycle();
			new LoadImageJob(null, null, view, url, null, 72, 72, true).setFromCacheRecycle();
		}
		// The bitmap the view still shows must not have been recycled.
		assertFalse(shown.isRecycled());
	}
}
