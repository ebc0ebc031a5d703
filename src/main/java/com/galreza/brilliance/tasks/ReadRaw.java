/*
 * Reads a raw resource as text in the background and shows it as HTML in a TextView. The read is
 * skipped when the view's tag equals readraw, and any failure leaves the view as it was.
 */
package com.galreza.brilliance.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import java.io.InputStream;

public class ReadRaw extends AsyncTask<Void, Void, String> {
	protected TextView textView;
	protected int resourceId;
	protected Context context;

	public ReadRaw(Context context, TextView textView, int resourceId) {
		this.textView = textView;
		this.resourceId = resourceId;
		this.context = context;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		if (!"readraw".equals(this.textView.getTag())) {
			InputStream is = null;
			try {
				Resources res = context.getResources();
				is = res.openRawResource(this.resourceId);
				// The buffer is sized from available() and filled by one read, and the bytes are
				// decoded with the platform default charset.
				byte[] b = new byte[is.available()];
				is.read(b);
				return new String(b);
	
			} catch (Throwable e) {
				Log.e(getClass().getName(), "run", e);
				
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(String html) {
		if (html != null) {
			try {
				// Trimmed so that whitespace at the ends of the file is not shown; an exception
				// from parsing or setText is ignored.
				this.textView.setText(Html.fromHtml(html.trim()));
			} catch (Exception e) {
			}
		}
	}

}
