/*
 * Drives the live wallpaper service under Robolectric. A test builds the service, stores a
 * bookmark's luid under "source" in its shared preferences, creates an engine, gives it a size
 * through host and calls onCreate. It then waits through waitForWork for the service's executor
 * and the main looper, and checks the private wallpapers folder and the bitmap last drawn on the
 * surface. The default screen expects a ParallaxEngine and the w1280dp-h800dp qualifiers a
 * TabletEngine. The settings test instead picks a source in WallpaperSettings' list dialog and
 * expects the folder to be emptied.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galreza.brilliance.db.BookmarkRecord;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;
import com.galreza.brilliance.px.SearchResponse;
import com.galreza.brilliance.px.Service;
import com.galreza.brilliance.px.StreamResponse;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class WallpaperTest extends AppTestBase {

	@Test
	public void phoneEngineFetchesTheChosenSourceAndDrawsIt() throws Exception {
		Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
		chooseSource(wallpaper, 10, "jonas_h");
		WallpaperService.Engine engine = wallpaper.onCreateEngine();
		assertTrue(engine instanceof Wallpaper.ParallaxEngine);
		// host runs before onCreate because Robolectric attaches no wallpaper host: without it the
		// engine has no wrapper holding a requested size, and drawing stays disallowed.
		host(engine, 640, 470);
		engine.onCreate(engine.getSurfaceHolder());
		waitForWork(wallpaper);

		// jonas_h's newest photo is upright (900 x 1350 as served): fit into 640 and padded to
		// the wallpaper's height
		File[] files = folder(wallpaper).listFiles();
		// On the phone engine exactly one file is expected in the folder.
		assertEquals(1, files.length);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and decodes no
		// pixels.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[0].getPath(), bounds);
		assertEquals("427x470", bounds.outWidth + "x" + bounds.outHeight);
		// shown reads the canvas description, so this compares the last file drawn with the one
		// stored.
		assertEquals(files[0], shown(engine.getSurfaceHolder()));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void tabletEngineFetchesSwapsDrawsAndSavesOnDoubleTap() throws Exception {
		Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
		chooseSource(wallpaper, 10, "jonas_h");
		WallpaperService.Engine engine = wallpaper.onCreateEngine();
		assertTrue(engine instanceof Wallpaper.TabletEngine);
		host(engine, 1280, 800);
		engine.onCreate(engine.getSurfaceHolder());
		waitForWork(wallpaper);

		// every photo of jonas_h, as the stand-in serves them
		Photo[] photos = Service.instance.getUserStream(10, 0, 20, 4, "created_at").getPhotos();
		// The tablet engine is expected to keep all 13 photos, where the phone engine kept one.
		assertEquals(13, photos.length);
		assertFolderHolds(wallpaper, photos);
		File shown = shown(engine.getSurfaceHolder());
		// The drawn file must be one of the folder's own files, not a copy elsewhere.
		assertEquals(folder(wallpaper), shown.getParentFile());

		// a double tap at the middle of the top edge saves the shown photo
		long t = SystemClock.uptimeMillis();
		// Two taps 100 ms apart at the same point; tap lifts each one 50 ms after pressing it.
		tap(engine, t, 640, 50);
		tap(engine, t + 100, 640, 50);
		// The toast is checked before waitForWork, so it is expected at once, while the saved copy
		// is only awaited afterwards.
		assertEquals(wallpaper.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
		waitForWork(wallpaper);
		File[] saved = new File(Session.externalDir, "Saved Wallpapers").listFiles();
		// Exactly one file is expected under "Saved Wallpapers", byte for byte equal to the shown
		// one.
		assertEquals(1, saved.length);
		assertArrayEquals(Files.readAllBytes(shown.toPath()), Files.readAllBytes(saved[0].toPath()));
	}

	@Test
	@Config(qualifiers = "w1280dp-h800dp")
	public void eachKindOfBookmarkChoosesItsStream() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Each row pairs a bookmark with the response the folder should match. Null writes no
		// source, and the editors stream is then expected. The user ids -2, -100 and -1 choose a
		// feature with parts, a category and a search.
		Object[][] sources = { { null, Service.instance.getStream("editors", 0, 20, 4, "created_at") },
				{ bookmark(app, -2, "Popular, Landscapes, None"),
						Service.instance.getStream("popular", "Landscapes", null, 0, 20, 4, "created_at") },
				{ bookmark(app, -100, "Black and White"), Service.instance.getCategory("Black and White", 0, 20, 4, "created_at") },
				{ bookmark(app, -1, "fox"), Service.instance.find("fox", 0, 20, 4, "created_at") } };
		for (Object[] source : sources) {
			// All rounds share the application's wallpapers folder and assertFolderHolds counts
			// every file, so each round starts with an empty folder.
			for (File f : folder(app).listFiles()) {
				f.delete();
			}
			Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
			// The preference is written before onCreateEngine, so the new engine starts with that
			// source.
			if (source[0] != null) {
				app.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
						.putString("source", "" + ((BookmarkRecord) source[0]).getLuid()).commit();
			}
			WallpaperService.Engine engine = wallpaper.onCreateEngine();
			host(engine, 1280, 800);
			engine.onCreate(engine.getSurfaceHolder());
			waitForWork(wallpaper);
			// find answers with a SearchResponse, the other calls with a StreamResponse, and both
			// types only share getPhotos.
			Photo[] photos = source[1] instanceof StreamResponse ? ((StreamResponse) source[1]).getPhotos()
					: ((SearchResponse) source[1]).getPhotos();
			assertTrue(photos.length > 0);
			assertFolderHolds(wallpaper, photos);
		}
	}

	@Test
	public void settingsListTheBookmarksAndANewSourceEmptiesTheFolder() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Saved in this order, so the list entries are expected in the same order, with names as
		// entries and luids as strings as the values.
		BookmarkRecord popular = bookmark(app, -2, "Popular");
		BookmarkRecord user = bookmark(app, 10, "jonas_h");
		// An empty 0.jpg in the folder shows whether the new source empties it.
		File photo = new File(app.getDir("wallpapers", Context.MODE_PRIVATE), "0.jpg");
		assertTrue(photo.createNewFile());

		WallpaperSettings settings = Robolectric.buildActivity(WallpaperSettings.class).setup().get();
		// Runs what the activity posted to the main looper before the preference's entries are
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		ListPreference source = (ListPreference) settings.findPreference("source");
		assertEquals(Arrays.asList("Popular", "jonas_h"), Arrays.asList(source.getEntries()));
		assertEquals(Arrays.asList("" + popular.getLuid(), "" + user.getLuid()), Arrays.asList(source.getEntryValues()));

		// the user taps the source row and then jonas_h
		ListView list = settings.getListView();
		ListAdapter adapter = list.getAdapter();
		// Finds the row whose key is "source" by its adapter position and clicks it, which opens
		// the list dialog.
		for (int i = 0; i < adapter.getCount(); i++) {
			if ("source".equals(((Preference) adapter.getItem(i)).getKey())) {
				list.performItemClick(null, i, i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("" + user.getLuid(), app.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).getString("source", null));
		assertEquals(false, photo.exists());
	}

	@Test
	public void aNewUpscalingChoiceEmptiesTheFolderUnderEitherEngine() throws Exception {
		Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
		SharedPreferences prefs = wallpaper.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE);
		for (int i = 0; i < 2; i++) {
			// The engine is only constructed, never started, yet it must react to the preference
			// change. Unregistering it at the end of each round keeps the first engine from also
			// reacting in the second round.
			OnSharedPreferenceChangeListener engine = i == 0 ? wallpaper.new TabletEngine() : wallpaper.new ParallaxEngine();
			assertTrue(new File(folder(wallpaper), "0.jpg").createNewFile());
			// The value is false in the first round and true in the second, so the second write
			// differs from the first.
			prefs.edit().putBoolean("upscaling", i == 1).commit();
			assertEquals(0, folder(wallpaper).list().length);
			prefs.unregisterOnSharedPreferenceChangeListener(engine);
		}
	}

	@Test
	public void closingThePreviewLeavesTheOtherEnginesWork() throws Exception {
		Wallpaper wallpaper = Robolectric.buildService(Wallpaper.class).create().get();
		chooseSource(wallpaper, 10, "jonas_h");
		WallpaperService.Engine preview = wallpaper.onCreateEngine();
		WallpaperService.Engine engine = wallpaper.onCreateEngine();
		host(preview, 640, 470);
		host(engine, 640, 470);
		preview.onCreate(preview.getSurfaceHolder());
		engine.onCreate(engine.getSurfaceHolder());
		// The preview is destroyed before its queued work runs; the other engine must still end up
		// drawing a photo.
		preview.onDestroy();
		waitForWork(wallpaper);
		assertNotNull(shown(engine.getSurfaceHolder()));
	}

	/**
	 * Saves a record with an empty avatar URL through the DAO. The luid read from it afterwards is
	 * what the source preference stores.
	 */
	private static BookmarkRecord bookmark(Context context, int userId, String name) {
		BookmarkRecord record = new BookmarkRecord();
		record.setUserId(userId);
		record.setName(name);
		record.setAvatarUrl("");
		BookmarkRecord.getDao(context).save(record);
		return record;
	}

	private static void chooseSource(Wallpaper wallpaper, int userId, String name) {
		BookmarkRecord record = bookmark(wallpaper, userId, name);
		wallpaper.getSharedPreferences(Wallpaper.SHARED_PREFS_NAME, Context.MODE_PRIVATE).edit()
				.putString("source", String.valueOf(record.getLuid())).commit();
	}

	private static File folder(Context context) {
		// The private "wallpapers" directory that the engines are expected to fill with 0.jpg,
		// 1.jpg and so on.
		return context.getDir("wallpapers", Context.MODE_PRIVATE);
	}

	/** The folder holds the photos' images as the stand-in serves them, in the photos' order. */
	private static void assertFolderHolds(Wallpaper wallpaper, Photo[] photos) throws Exception {
		assertEquals(photos.length, folder(wallpaper).list().length);
		for (int i = 0; i < photos.length; i++) {
			// File i.jpg must hold exactly the bytes served at photos[i]'s image_url, so both the
			// count and the order are checked.
			InputStream in = new URL(photos[i].getImage_url()).openStream();
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(folder(wallpaper), i + ".jpg").toPath()));
			in.close();
		}
	}

	/**
	 * Stands in for the system's wallpaper host, which Robolectric can't attach (WallpaperManager
	 * does not load at SDK 35): it gives the engine the desired size and lets it draw.
	 */
	private static void host(WallpaperService.Engine engine, int width, int height) throws Exception {
		Class<?> unsafeType = Class.forName("sun.misc.Unsafe");
		Field field = unsafeType.getDeclaredField("theUnsafe");
		field.setAccessible(true);
		Class<?> type = Class.forName(WallpaperService.class.getName() + "$IWallpaperEngineWrapper", true,
				WallpaperService.class.getClassLoader());
		// allocateInstance builds the wrapper without running any constructor, so every field
		// keeps its default except the two sizes set below.
		Object host = unsafeType.getMethod("allocateInstance", Class.class).invoke(field.get(null), type);
		ReflectionHelpers.setField(host, "mReqWidth", width);
		ReflectionHelpers.setField(host, "mReqHeight", height);
		// The engine reads its host through mIWallpaperEngine, and mDrawingAllowed lets it lock
		// its canvas.
		ReflectionHelpers.setField(engine, "mIWallpaperEngine", host);
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
	}

	/**
	 * Waits until the wallpaper's background queue has run everything given to it, then lets two
	 * seconds pass on the main thread, so that a fade that redraws itself until it is done ends.
	 */
	private static void waitForWork(Wallpaper wallpaper) throws Exception {
		ThreadPoolExecutor executor = ReflectionHelpers.getField(wallpaper, "executor");
		long end = System.currentTimeMillis() + 20000;
		// Polls every 20 ms and fails after 20 s. A task submitted by a running task raises
		// getTaskCount, so chained work is awaited too.
		while (executor.getCompletedTaskCount() < executor.getTaskCount()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		// Moving the clock 2 s ahead and idling the main looper lets timed redraws run to their
		// end.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The file whose picture was drawn last on the engine's surface. */
	private static File shown(SurfaceHolder holder) {
		// Robolectric's canvas records its drawing calls as text. The loop keeps the last "Bitmap
		// for file:" path, and the result is null when no bitmap was drawn.
		Canvas canvas = holder.lockCanvas();
		String drawn = shadowOf(canvas).getDescription();
		holder.unlockCanvasAndPost(canvas);
		Matcher m = Pattern.compile("Bitmap for file:(\\S+)").matcher(drawn);
		File file = null;
		while (m.find()) {
			file = new File(m.group(1));
		}
		return file;
	}

	private static void tap(WallpaperService.Engine engine, long time, float x, float y) {
		// A tap is a DOWN at time and an UP 50 ms later at the same point, with no meta state.
		engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
	}
}
