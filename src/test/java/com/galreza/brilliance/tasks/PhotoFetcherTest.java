/*
 * Runs PhotoFetcher with a Bundle holding the id under "userid" and the term under "term". Its
 * photos are collected through the Callback, and the test waits for finished to set a flag; failed
 * throws an AssertionError carrying the term. Negative ids are expected to pick a feature whose
 * term may carry parts (-2, -3), -100 a category, and 0 a search that puts a matching user first
 * as entry -1.
 */
package com.galreza.brilliance.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.lorverio.android.cache.CacheHelper;
import com.galreza.brilliance.AppTestBase;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.px.Photo;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The search term forms of the viewer's page fetch (mode 0), the same ones SearchTask takes. */
public class PhotoFetcherTest extends AppTestBase {

	@Test
	public void termPicksFeatureWithPartsCategoryOrSearchWithTheUserOnTop() throws Exception {
		CacheHelper.NETWORK.clear();
		for (Photo p : fetch(-2, "Popular")) {
			assertTrue(p.getRating() >= 80);
		}
		// only Nature, then every category but Landscapes
		assertEquals("[33, 42]", ids(fetch(-2, "Popular, Nature, None")).toString());
		List<Photo> photos = fetch(-2, "Popular, All, Landscapes");
		// "All" sets no only-filter, and Landscapes is excluded; exactly 10 photos are expected.
		assertEquals(10, photos.size());
		for (Photo p : photos) {
			assertTrue(p.getRating() >= 80 && !"Landscapes".equals(Session.getCategories().get(p.getCategory())));
		}
		// A category bookmark (-100) for Nature is expected to give the same two ids as the
		// Popular-in-Nature feature.
		assertEquals("[33, 42]", ids(fetch(-100, "Nature")).toString());
		// a fourth part sorts
		photos = fetch(-3, "Upcoming, All, None, rating");
		for (int i = 1; i < photos.size(); i++) {
			// With "rating" as the fourth part, ratings must not rise along the list.
			assertTrue(photos.get(i - 1).getRating() >= photos.get(i).getRating());
		}

		// a search for a username: the user as entry -1, then the photos found
		photos = fetch(0, "tomas_v");
		assertEquals(-1, photos.get(0).getId());
		assertEquals("tomas_v", photos.get(0).getUser().getUsername());
		// Seven entries: the user entry plus six of tomas_v's photos.
		assertEquals(7, photos.size());
		for (Photo p : photos) {
			assertEquals("tomas_v", p.getUser().getUsername());
		}
	}

	private static List<Photo> fetch(int category, String term) throws Exception {
		Bundle args = new Bundle();
		args.putInt("userid", category);
		args.putString("term", term);
		final List<Photo> photos = new ArrayList<Photo>();
		// A one-slot array, because the anonymous callback can only write through a final
		// reference.
		final boolean[] done = { false };
		new PhotoFetcher(RuntimeEnvironment.getApplication(), new Callback<PhotoFetcher>() {
			public void started(PhotoFetcher job) {
			}

			public void finished(PhotoFetcher job) {
				for (Photo p : job.getPhotos()) {
					photos.add(p);
				}
				done[0] = true;
			}

			public void failed(PhotoFetcher job) {
				throw new AssertionError(term);
			}
		}, 0, args, 0, 10).execute();
		waitFor(() -> done[0]);
		return photos;
	}

	private static List<Integer> ids(List<Photo> photos) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Photo p : photos) {
			ids.add(p.getId());
		}
		return ids;
	}
}
