package com.lorverio.android.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;

/**
 * Reads a raw resource off the main thread and shows it as HTML in the given TextView. Nothing is
 * read when the view's tag is "readraw".
 */
public class ReadRaw extends AsyncTask<Void, Void, String> {
	protected int resourceId;
	protected Context context;
	protected TextView textView;

	public ReadRaw(Context context, TextView textView, int id) {

		this.textView = textView;
		this.resourceId = id;
		this.context = context;

	}

	@Override
	protected String doInBackground(Void... params) {
		Object key = textView.getTag();
		if (!"readraw".equals(key)) {
			InputStream is = null;
			try {

				Resources r = context.getResources();
				is = r.openRawResource(resourceId);
				// Reads the bytes reported as available in one call and decodes them with the
				// platform default charset.
				byte[] bytes = new byte[is.available()];
				is.read(bytes);
				return new String(bytes);
			} catch (Throwable t) {
				// Any error is logged and the task returns null, which leaves the TextView
				// unchanged.
				Log.e(getClass().getName(), "run", t);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception ee) {
						/* ignore */
					}
				}
			}
		}

		return null;

	}

	@Override
	protected void onPostExecute(String result) {
		if (result != null) {
			try {
				// The text is trimmed before HTML parsing, and parse or display errors are
				// ignored.
				textView.setText(Html.fromHtml(result.trim()));
			} catch (Exception e) {
				/* ignore */
			}
		}
	}
}
