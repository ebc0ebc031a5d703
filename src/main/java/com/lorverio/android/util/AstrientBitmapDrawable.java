package com.lorverio.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import java.io.InputStream;

/**
 * BitmapDrawable that skips drawing when the bitmap is null or recycled.
 */
public class AstrientBitmapDrawable extends BitmapDrawable {

	public AstrientBitmapDrawable() {
		super();
	}

	public AstrientBitmapDrawable(Bitmap bitmap) {
		super(bitmap);
	}

	public AstrientBitmapDrawable(InputStream is) {
		super(is);
	}

	public AstrientBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public AstrientBitmapDrawable(Resources res, InputStream is) {
		super(res, is);
	}

	public AstrientBitmapDrawable(Resources res, String filepath) {
		super(res, filepath);
	}

	public AstrientBitmapDrawable(Resources res) {
        super(res);
    }

    public AstrientBitmapDrawable(String filepath) {
        super(filepath);
    }

    @Override
	public void draw(Canvas canvas) {
		// Any RuntimeException while drawing is logged and swallowed, so that frame just omits
		// this drawable.
		try {
			// this method is still susceptible to drawing a
			// recycled bitmap,
			// since the set/get methods can't be synched on both the get & the
			// draw
			if (getBitmap() != null) {
				if (!getBitmap().isRecycled()) {
					super.draw(canvas);
				}
			}
		} catch (RuntimeException e) {
			// just can't draw
			Log.e("bitmapdrawable", "draw", e);
		}
	}

}
