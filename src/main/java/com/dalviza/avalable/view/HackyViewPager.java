/*
 * ViewPager that drops a touch event when its intercept check throws IllegalArgumentException.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager for zoomable pages. A pinch on a page can hand the pager a pointer index it no longer
 * has, and ViewPager then throws IllegalArgumentException; the event is dropped instead.
 */
public class HackyViewPager extends ViewPager {

	public HackyViewPager(Context context) {
		super(context);
	}

	public HackyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			// Returning false leaves the event with the page rather than the pager.
			return false;
		}
	}
}
