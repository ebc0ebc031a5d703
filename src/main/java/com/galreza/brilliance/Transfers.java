/*
 * Lists the files under the app's external directory as a thumbnail grid and opens a tapped file
 * in another app. RefreshTask runs on create and from the refresh menu item. It clears the grid,
 * scans the directory and its direct subdirectories off the main thread, sorts the files newest
 * first, then adds every non-empty file. Thumbnail loads report back through finished, which posts
 * each bitmap to the UI thread, and run switches the background-activity indicator from the shared
 * download list.
 */
package com.galreza.brilliance;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lorverio.android.util.Strings;
import com.galreza.brilliance.net.DownloadService;
import com.galreza.brilliance.net.Session;
import com.galreza.brilliance.tasks.LoadImageJob;
import com.galreza.brilliance.view.util.SetImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Transfers extends BasicActivity implements
		com.galreza.brilliance.tasks.Callback<LoadImageJob>, Runnable, AdapterView.OnItemClickListener {
	private GridView filesGrid;
	private FilesGridAdapter filesAdapter;
	/**
	 * Created with the activity on the main thread, so work posted to it runs on the UI thread,
	 * where views may be touched.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.transfers);

		filesAdapter = new FilesGridAdapter(this, this, R.layout.transferthumbnail, 256,
				256, new ArrayList<File>());
		filesGrid = (GridView) findViewById(R.id.gridview);
		filesGrid.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		filesGrid.setVerticalScrollBarEnabled(false);
		filesGrid.setAdapter(filesAdapter);
		filesGrid.setOnItemClickListener(this);

		TextView textView = (TextView) findViewById(R.id.dir);
		textView.setText(Session.externalDir.getPath());

		new RefreshTask().execute();
	}

	public void started(LoadImageJob item) {
	}

	public void finished(LoadImageJob job) {
		// The grid reuses image views, so a view's tag may already name another file; the bitmap
		// is set only while the tag still equals the job's URL, or a slow load would overwrite a
		// newer thumbnail.
		if (job.getUrl().equals((job.getImageView().getTag()))) {
			handler.post(new SetImage(null, null, job.getImageView(), job
					.getBitmap()));
		}
	}

	public void failed(LoadImageJob item) {
	}

	public void run() {
		if (DownloadService.ACTIVE_DOWNLOADS.isEmpty()) {
			setBackgroundActivity(false);
		} else {
			setBackgroundActivity(true);
		}
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		File file = filesAdapter.getItem(position);
		Intent intent = new Intent();
		intent.setAction(android.content.Intent.ACTION_VIEW);
		Uri u = Uri.fromFile(file);
		MimeTypeMap mime = MimeTypeMap.getSingleton();
		// The URI is lowercased before the extension is taken, so a file named PHOTO.JPG gives jpg
		// and maps to image/jpeg.
		String mimeType = mime.getMimeTypeFromExtension(Strings.ifNull(
				MimeTypeMap.getFileExtensionFromUrl(u.toString()
						.toLowerCase()), "jpg"));
		intent.setDataAndType(u, mimeType);
		// Starting the viewer fails when no installed app handles the type; the error is shown
		// instead of crashing.
		try {
			startActivity(intent);
		} catch (Exception e) {
			showErrorMessage(this, e.getLocalizedMessage());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.transfers_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.refresh:
			new RefreshTask().execute();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	class RefreshTask extends AsyncTask<Void, Void, ArrayList<File>> implements
			Comparator<File> {
		/**
		 * The arguments are swapped to sort newest first: with times 200 and 100,
		 * compare(200-file, 100-file) is Double.compare(100, 200) = -1, so the 200 file comes
		 * first.
		 */
		public int compare(File object1, File object2) {
			return Double.compare(object2.lastModified(),
					object1.lastModified());
		}

		protected ArrayList<File> doInBackground(Void... params) {
			ArrayList<File> files = new ArrayList<File>();
			// Only the directory and one level of subdirectories are scanned, so deeper files are
			// not listed. listFiles returns null when a path cannot be read, hence the null
			// checks.
			if (Session.externalDir.exists()) {
				File[] fa = Session.externalDir.listFiles();
				if (fa != null) {
					for (File f : fa) {
						if (f.isDirectory()) {
							File[] fa2 = f.listFiles();
							if (fa2 != null) {
								for (File f2 : fa2) {
									if (f2.isFile()) {
										files.add(f2);
									}
								}
							}
						} else {
							files.add(f);
						}
					}
				}

			}
			Collections.sort(files, this);
			return files;
		}

		protected void onPostExecute(ArrayList<File> files) {
			// A refresh started while this scan ran has cleared the grid too, so each result
			// replaces the grid rather than adding to it.
			filesAdapter.clear();
			for (File file : files) {
				if (file.length() > 0) {
					filesAdapter.add(file);
				}
			}
		}

		/**
		 * Runs on the UI thread before the scan, so the grid stays empty while files are gathered.
		 */
		protected void onPreExecute() {
			filesAdapter.clear();
		}
	}
}
