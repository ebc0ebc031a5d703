/*
 * Runs SyncService under Robolectric against the application's cache and files directories. The
 * first test sets cache.size to 1, writes three 600 KB files with staggered modification times and
 * starts the service with a command. It then polls until seeds.json parses as a User array and
 * checks which cache files remain. The second test expects run() to leave a seeds.json modified an
 * hour ago untouched.
 */
package com.galreza.brilliance.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.galreza.brilliance.AppTestBase;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.User;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class SyncServiceTest extends AppTestBase {

	@Test
	public void trimsTheCacheOldestFirstAndRefreshesTheSeeds() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Session.getSettings(app).edit().putInt("cache.size", 1).commit();
		// Oldest first: 1800 KB minus c.jpg leaves 1200 KB, still above 1024 KB; minus a.jpg
		// leaves 600 KB, so only b.jpg is expected to stay.
		File middle = file(new File(app.getCacheDir(), "a.jpg"), 600 * 1024, 2000000L);
		File newest = file(new File(app.getCacheDir(), "b.jpg"), 600 * 1024, 3000000L);
		File oldest = file(new File(app.getCacheDir(), "c.jpg"), 600 * 1024, 1000000L);

		Robolectric.buildService(SyncService.class, new Intent(app, SyncService.class)).create().startCommand(0, 1);
		File seeds = new File(app.getFilesDir(), "seeds.json");
		List<String> names = new ArrayList<String>();
		// waitFor keeps calling the lambda until it returns true. A missing or unparsable file
		// throws and counts as not ready, and names is cleared each try so a failed parse leaves
		// nothing behind.
		waitFor(() -> {
			try {
				names.clear();
				for (User user : Session.getObjectMapper().readValue(seeds, User[].class)) {
					names.add(user.getUsername());
				}
				return true;
			} catch (Exception e) {
				return false;
			}
		});
		// the seed list's names, its comment line left out
		assertEquals(Arrays.asList("ansel_k", "mira_lens", "tomas_v", "lena_frost", "kenji_m", "sofia_r", "owen_b",
				"priya_s"), names);
		// 1.8 MB over a 1 MB bound: the two oldest files go
		assertFalse(oldest.exists());
		assertFalse(middle.exists());
		assertTrue(newest.exists());
	}

	@Test
	public void keepsASeedsFileYoungerThanADay() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// An empty file an hour old; its length still being 0 after run shows it was not
		// rewritten.
		File seeds = file(new File(app.getFilesDir(), "seeds.json"), 0, System.currentTimeMillis() - 3600000L);
		Robolectric.buildService(SyncService.class).create().get().run();
		assertEquals(0, seeds.length());
	}

	private static File file(File file, int length, long modified) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[length]);
		out.close();
		file.setLastModified(modified);
		return file;
	}
}
