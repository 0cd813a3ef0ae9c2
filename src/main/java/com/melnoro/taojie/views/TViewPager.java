/*
 * Stops the pager from taking over a touch while more than one pointer is down, so the page
 * receives the whole pinch.
 */
package com.melnoro.taojie.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Photo pager. A touch with two fingers is left to the page, so pinch zoom does not turn pages.
 */
public class TViewPager extends ViewPager {

	public TViewPager(Context context) {
		super(context);
	}

	public TViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false lets the event reach the child; single-pointer events still go through
		// ViewPager's own swipe detection.
		if (ev.getPointerCount() > 1)
			return false;
		return super.onInterceptTouchEvent(ev);
	}
}
