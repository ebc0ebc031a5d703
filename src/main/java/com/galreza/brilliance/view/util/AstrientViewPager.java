package com.galreza.brilliance.view.util;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose shown page can veto a swipe through a ScrollChecker, for example while a zoomed
 * image pans.
 */
public class AstrientViewPager extends ViewPager {

	private ScrollChecker scrollChecker;

	/** Whether the pager has taken the current gesture as a swipe. */
	private boolean swiping;

	public AstrientViewPager(Context context) {
		super(context);
	}

	public AstrientViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * The checker is asked about every move; null lets every swipe through.
	 */
	public void setScrollChecker(ScrollChecker scrollChecker) {
		this.scrollChecker = scrollChecker;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down always reaches the pager, so it knows where a later allowed swipe started.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swiping = false;
		} else if (!shouldScroll(ev)) {
			return false;
		}
		swiping = super.onInterceptTouchEvent(ev);
		return swiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Until the pages move, a vetoed move is taken without moving them; a swipe under way
		// goes on.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			swiping = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !swiping) {
			if (!shouldScroll(ev)) {
				return true;
			}
			swiping = true;
		}
		return super.onTouchEvent(ev);
	}

	private boolean shouldScroll(MotionEvent ev) {
		return scrollChecker == null || scrollChecker.shouldScroll(ev);
	}

}
