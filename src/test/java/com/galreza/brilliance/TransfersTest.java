/*
 * Checks the downloads grid of Transfers against files written under Session.externalDir. The test
 * empties that folder, writes files with set sizes and modification times through file, and reads
 * the grid back as File items with files. It then opens the first item, adds a file and refreshes
 * from the menu.
 */
package com.galreza.brilliance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.galreza.brilliance.net.Session;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class TransfersTest extends AppTestBase {

	@Test
	public void listsDownloadsNewestFirstOpensOneAndRefreshes() throws Exception {
		File dir = Session.externalDir;
		delete(dir);
		// Times are in milliseconds and only their order matters: old 1000000, newer 3000000,
		// empty 4000000, deep 5000000, later 6000000.
		File old = file(new File(dir, "old.jpg"), 10, 1000000L);
		File newer = file(new File(dir, "mira_lens/newer.png"), 20, 3000000L);
		// not listed: an empty file and a file two folders down
		file(new File(dir, "empty.jpg"), 0, 4000000L);
		file(new File(dir, "mira_lens/deeper/deep.jpg"), 30, 5000000L);

		Transfers transfers = Robolectric.buildActivity(Transfers.class).setup().get();
		GridView grid = (GridView) transfers.findViewById(R.id.gridview);
		waitFor(() -> grid.getAdapter().getCount() > 0);
		// newer (3000000) comes before old (1000000). empty.jpg and deep.jpg are left out although
		// both are newer, because one has zero bytes and the other is two folders down.
		assertEquals(Arrays.asList(newer, old), files(grid.getAdapter()));

		grid.performItemClick(null, 0, 0);
		Intent view = shadowOf(transfers).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The tapped download opens with ACTION_VIEW, its file URI and the image/png type of its
		// .png file.
		assertEquals(Uri.fromFile(newer), view.getData());
		assertEquals("image/png", view.getType());

		File later = file(new File(dir, "later.jpg"), 10, 6000000L);
		// Refresh must rescan the folder, and later.jpg, the newest, goes first.
		assertEquals(true, select(transfers, R.id.refresh));
		waitFor(() -> grid.getAdapter().getCount() > 0);
		assertEquals(Arrays.asList(later, newer, old), files(grid.getAdapter()));
	}

	private static List<File> files(ListAdapter adapter) {
		List<File> files = new ArrayList<File>();
		for (int i = 0; i < adapter.getCount(); i++) {
			files.add((File) adapter.getItem(i));
		}
		return files;
	}

	/**
	 * Creates missing folders, writes length zero bytes, then sets the modification time that the
	 * grid's order is checked against.
	 */
	private static File file(File file, int length, long modified) throws Exception {
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write(new byte[length]);
		out.close();
		file.setLastModified(modified);
		return file;
	}

	/**
	 * Deletes depth first, since a folder must be empty before it can be deleted. listFiles
	 * returns null for a plain file or a missing path, which ends the recursion.
	 */
	private static void delete(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		file.delete();
	}
}
