/*
 * Checks sharing a photo from the viewer's send-to button and from ShareTask directly. sent
 * unwraps the chooser that the activity started into its SEND intent. Because it takes that start
 * from Robolectric's queue, each click is followed by exactly one read. With the cached full image
 * present, a file of equal length is shared as a stream; without it, the photo's address is shared
 * as text.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.tasks.ShareTask;
import com.lorverio.android.util.Strings;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestBase {

	/** The SEND intent inside the chooser that the activity started last. */
	private static Intent sent(Activity activity) {
		// getNextStartedActivity removes the intent from the queue, so the next call sees the next
		// start.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	@Test
	public void sendToOffersTheCachedFileOrElseTheUrl() throws Exception {
		PreviewFragment page = openPhoto(1, 0);
		Photo photo = photoOf(page);
		final ViewPhoto viewer = (ViewPhoto) page.getActivity();
		final ImageView preview = (ImageView) page.getView().findViewById(R.id.preview);
		// Waits until the preview shows an image, so the send runs after the image has loaded.
		waitFor(() -> preview.getDrawable() != null);

		page.getView().findViewById(R.id.sendto).performClick();
		// peek leaves the intent in place for sent to take.
		waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
		Intent send = sent(viewer);
		assertEquals("image/*", send.getType());
		File shared = new File(Session.uploadsDir, "share.jpg");
		assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The cached name is p_ followed by the file name Strings.getFileName builds from the
		// image URL. Equal lengths show that share.jpg holds its content.
		File cached = new File(viewer.getCacheDir(), "p_" + Strings.getFileName(photo.getImage_url(), true, null));
		assertEquals(cached.length(), shared.length());

		// without the cached file the photo's address is sent
		cached.delete();
		page.getView().findViewById(R.id.sendto).performClick();
		// This second share is read without waiting.
		send = sent(viewer);
		assertEquals("text/plain", send.getType());
		assertEquals(photo.getImage_url(), send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aMissingFileIsReportedInsteadOfShared() throws Exception {
		final Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		// A file that was never created in the cache folder.
		new ShareTask(host, new File(host.getCacheDir(), "gone.jpg")).execute();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		TextView text = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text);
		assertEquals(host.getString(R.string.err_sharefile), text.getText().toString());
		// After the error toast, no activity may have been started.
		assertNull(shadowOf(host).getNextStartedActivity());
	}
}
