package com.lorverio.android.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * Image view that zooms with two fingers (up to MAX_ZOOM) and pans a zoomed image with one. A new
 * image or size starts centered, unzoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix;
	private float[] values = new float[9];
	private ScaleGestureDetector scaleDetector;
	private float zoom = 1f;
	private boolean autoMeasure, dragging, moved;
	private float lastX, lastY, downX, downY;

	public TouchImageView(Context context) {
		this(context, null);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		matrix = new Matrix();
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				float factor = newZoom / zoom;
				zoom = newZoom;
				matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				return true;
			}
		});
		fit();
	}

	/**
	 * When on, the image is scaled to fit the view, small images up too; when off (the default) a
	 * small image keeps its own size and only a larger one is scaled down.
	 */
	public void setAutoMeasure(boolean autoMeasure) {
		this.autoMeasure = autoMeasure;
		fit();
	}

	/**
	 * Whether this touch should pan the image rather than swipe away from it: true while two
	 * fingers are down, or when the image is larger than the view and can still move in the
	 * direction the finger goes (since the last event this view had).
	 */
	public boolean canMove(MotionEvent ev) {
		Drawable d = getDrawable();
		if (d == null) {
			return false;
		} else if (ev.getPointerCount() > 1 || scaleDetector.isInProgress()) {
			return true;
		}
		matrix.getValues(values);
		float left = values[Matrix.MTRANS_X];
		float right = left + d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		boolean hiddenLeft = left < -0.5f;
		boolean hiddenRight = right > getWidth() + 0.5f;
		float dx = ev.getRawX() - lastX;
		return (dx > 0) ? hiddenLeft : (dx < 0) ? hiddenRight : hiddenLeft || hiddenRight;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		scaleDetector.onTouchEvent(ev);
		// Raw coordinates, so they compare with the events a parent hands to canMove.
		float x = ev.getRawX();
		float y = ev.getRawY();
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = x;
			downY = y;
			moved = false;
			dragging = true;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_POINTER_UP:
			// the first pointer may change: skip one move instead of jumping
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getPointerCount() == 1 && !scaleDetector.isInProgress()) {
				if (dragging) {
					matrix.postTranslate(x - lastX, y - lastY);
					fixTranslation();
				}
				dragging = true;
			}
			int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			if (!moved && (Math.abs(x - downX) > slop || Math.abs(y - downY) > slop || ev.getPointerCount() > 1)) {
				// a pan or a pinch is no click or long click
				moved = true;
				cancelLongPress();
				setPressed(false);
			}
			break;
		}
		lastX = x;
		lastY = y;
		if (!moved) {
			super.onTouchEvent(ev);
		}
		return true;
	}

	/** Centers the image, scaled as setAutoMeasure says, with no zoom. */
	private void fit() {
		// ImageView's constructor may set an image before this class is ready
		if (matrix == null) {
			return;
		}
		matrix.reset();
		zoom = 1f;
		Drawable d = getDrawable();
		int width = getWidth();
		int height = getHeight();
		if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0 && width > 0 && height > 0) {
			float scale = Math.min((float) width / d.getIntrinsicWidth(), (float) height / d.getIntrinsicHeight());
			if (!autoMeasure) {
				scale = Math.min(scale, 1f);
			}
			matrix.setScale(scale, scale);
		}
		fixTranslation();
	}

	/** Keeps the image centered where it is smaller than the view, and with no gap at an edge where it is larger. */
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d != null && d.getIntrinsicWidth() > 0) {
			matrix.getValues(values);
			float dx = fix(values[Matrix.MTRANS_X], d.getIntrinsicWidth() * values[Matrix.MSCALE_X], getWidth());
			float dy = fix(values[Matrix.MTRANS_Y], d.getIntrinsicHeight() * values[Matrix.MSCALE_Y], getHeight());
			matrix.postTranslate(dx, dy);
		}
		setImageMatrix(matrix);
	}

	private static float fix(float trans, float size, float viewSize) {
		if (size <= viewSize) {
			return (viewSize - size) / 2 - trans;
		}
		return (trans > 0) ? -trans : (trans + size < viewSize) ? viewSize - size - trans : 0;
	}

}
