/*
 * Runnable that puts a bitmap on an image view and then tells either the adapter or the activity
 * that the data changed. It updates a view, so it has to run on the UI thread.
 */
package com.galreza.brilliance.view.util;

import android.graphics.Bitmap;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.lorverio.android.util.AstrientBitmapDrawable;
import com.galreza.brilliance.BasicActivity;

public class SetImage implements Runnable {
	BasicActivity activity;
	ArrayAdapter adapter;
	ImageView imageView;
	Bitmap bitmap;
	public SetImage(BasicActivity activity, ArrayAdapter adapter, ImageView imageView, Bitmap bitmap) {
		this.activity = activity;
		this.bitmap = bitmap;
		this.imageView = imageView;
		this.adapter = adapter;
	}

	public void run() {
		imageView.setImageDrawable(new AstrientBitmapDrawable(bitmap));
		
		imageView.invalidate();
		// The adapter takes precedence; the activity is notified only when no adapter was given,
		// and nothing is notified when both are null.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		} else if (activity != null) {
			activity.dataChanged(this);
		}
	}
}
