/*
 * Checks photo downloads end to end. A button or Session.download starts DownloadService, which
 * runStartedDownload() then runs synchronously so the saved file and the notification can be
 * inspected. mount() marks external storage as mounted and empties Session.externalDir before each
 * test, so any name clash comes only from files a test creates itself. The second test pre-creates
 * files to force the naming fallbacks and then switches the folder-grouping setting off.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;

import com.galreza.brilliance.net.DownloadService;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.Service;
import com.lorverio.android.util.Dates;

import java.io.File;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		delete(Session.externalDir);
	}

	/**
	 * Deletes children before their parent, since File.delete fails on a non-empty directory.
	 * listFiles returns null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}

	/** Runs the download service for the intent the app started last. */
	private static void runStartedDownload() {
		// Takes the next service intent the application started and checks that it targets
		// DownloadService. It then builds that IntentService and calls handleIntent so the
		// download finishes before the assertions.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildIntentService(DownloadService.class, intent).create().handleIntent();
	}

	@Test
	public void downloadButtonSavesThePhotoUnderItsOwnerAndNotifies() throws Exception {
		assertTrue(Session.externalDir.getPath().endsWith("Pictures/Brilliance"));
		PreviewFragment page = openPhoto(1, 0);
		Photo photo = photoOf(page);
		ViewPhoto viewer = (ViewPhoto) page.getActivity();

		page.getView().findViewById(R.id.download).performClick();
		assertEquals(viewer.getString(R.string.saving, "Black_Sand_Morning.jpg"), ShadowToast.getTextOfLatestToast());
		runStartedDownload();
		// The file goes into a folder named after the photo owner's username.
		File file = new File(Session.externalDir, "ansel_k/Black_Sand_Morning.jpg");
		// Decoding the saved file to an image 900 pixels wide shows that real image data was
		// written.
		assertEquals(900, BitmapFactory.decodeFile(file.getPath()).getWidth());
		NotificationManager nm = (NotificationManager) viewer.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification is looked up by the hash code of DownloadService.TAG, used as its id.
		Notification n = shadowOf(nm).getNotification(DownloadService.TAG.hashCode());
		assertEquals(viewer.getString(R.string.notificationtitle2), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals(viewer.getString(R.string.notificationticker2, photo.getSafeName()), n.tickerText.toString());
		// Tapping the notification views the saved file: the action is ACTION_VIEW and the data
		// path is the file's path.
		assertEquals(Intent.ACTION_VIEW, shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertEquals(file.getPath(), shadowOf(n.contentIntent).getSavedIntent().getData().getPath());
	}

	@Test
	public void savedNamesNeverClashAndFollowTheGrouping() throws Exception {
		Activity host = Robolectric.buildActivity(Activity.class).setup().get();
		Photo photo = Service.instance.getPhotoDetails(1, 0, 0).getPhoto();
		File owner = new File(Session.externalDir, "ansel_k");
		owner.mkdirs();
		// the plain name, this minute's and the next minute's stamp, the URL hash and (1) are taken
		long now = System.currentTimeMillis();
		// Stamps are made for both this minute and the next, in case the minute rolls over before
		// the service runs. With all five names taken, the expected free name is the "_(2)" one.
		for (String name : new String[] { photo.getSafeName(), photo.getSafeName(Dates.format(new Date(now), "yyyyMMddHHmm")),
				photo.getSafeName(Dates.format(new Date(now + 60000), "yyyyMMddHHmm")),
				photo.getSafeName(Integer.toHexString(photo.getImage_url().hashCode())), photo.getSafeName("(1)") }) {
			// createNewFile returns true only when the file did not exist yet, so each name is
			// taken by this test.
			assertTrue(new File(owner, name).createNewFile());
		}
		// A null title leaves the photo in its owner's folder.
		Session.download(host, null, photo);
		runStartedDownload();
		assertTrue(new File(owner, "Black_Sand_Morning_(2).jpg").length() > 0);

		// a stream's title names the folder
		Session.download(host, "Ice & Fire", photo);
		runStartedDownload();
		// The "&" becomes "_" in the folder name, so "Ice & Fire" becomes "Ice _ Fire". No clash
		// arises there, so the plain name is used.
		assertTrue(new File(Session.externalDir, "Ice _ Fire/Black_Sand_Morning.jpg").exists());

		// With grouping off, the file goes straight into externalDir, whatever the title.
		Session.getSettings(host).edit().putBoolean("downloads.group", false).commit();
		Session.download(host, "Ice & Fire", photo);
		runStartedDownload();
		assertTrue(new File(Session.externalDir, "Black_Sand_Morning.jpg").exists());
	}
}
