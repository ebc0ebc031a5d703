/*
 * An ImageView whose drawing failures are caught, logged and reported to analytics as non-fatal,
 * so an error in onDraw does not propagate out of drawing.
 */
package com.galreza.brilliance.view.util;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.galreza.brilliance.util.AnalyticsUtils;

public class SafeImageView extends ImageView {

	
	public SafeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public SafeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SafeImageView(Context context) {
		super(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			super.onDraw(canvas);
		} catch (Throwable e) {
			Log.e("ImageView", "draw", e);
			Context context = getContext();
			if (context != null) {
				try {
					// Reporting is guarded separately, so a failure inside analytics cannot escape
					// onDraw either.
					AnalyticsUtils.getInstance(context).trackException(context.toString(), e, false);
				} catch (Throwable ax) {
					Log.e("ImageView", "draw", ax);
				}
			}
		}		
	}

}
