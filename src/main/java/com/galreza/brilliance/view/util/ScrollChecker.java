/*
 * Callback that decides, from a touch event, whether scrolling should proceed.
 */
package com.galreza.brilliance.view.util;

import android.view.MotionEvent;

public interface ScrollChecker {
	boolean shouldScroll(MotionEvent ev);
}
