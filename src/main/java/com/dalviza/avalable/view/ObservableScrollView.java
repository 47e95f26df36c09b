/*
 * ScrollView that forwards scroll offsets and touch phases to a single Callbacks. onScrollChanged
 * passes every new vertical offset. dispatchTouchEvent lets the view scroll first, then reports
 * down, up or cancel, and each vertical finger movement of at least the touch slop as a scroll up
 * or down. A null callbacks object turns all reporting off without changing scrolling.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position and the touches on it to one Callbacks.
 */
public class ObservableScrollView extends ScrollView {

	public interface Callbacks {
		public void onScrollChanged(int scrollY);

		public void onDownMotionEvent();

		public void onUpOrCancelMotionEvent();

		/**
		 * The finger moved up (towards the end of the content); scrollY is the position after
		 * the move, so at the end of the content it repeats.
		 */
		public void onScrollUp(int scrollY);

		/**
		 * The finger moved down (towards the top of the content).
		 */
		public void onScrollDown(int scrollY);
	}

	private Callbacks mCallbacks;
	/**
	 * The platform's scaled touch slop for this context, read in every constructor.
	 */
	private int mTouchSlop;
	/**
	 * Finger y at the last reported move; a move is reported once it differs by the touch slop.
	 */
	private float mLastY;

	public ObservableScrollView(Context context) {
		super(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setCallbacks(Callbacks listener) {
		mCallbacks = listener;
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// t is the new vertical scroll offset.
		if (mCallbacks != null)
			mCallbacks.onScrollChanged(t);
	}

	/**
	 * Every touch on the view and its children is seen here, after the view has scrolled for it.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// super runs first, so getScrollY below already includes the scroll this event caused.
		boolean handled = super.dispatchTouchEvent(ev);
		if (mCallbacks != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Each down resets the reference point, so movement is measured within one gesture
				// only.
				mLastY = ev.getY();
				mCallbacks.onDownMotionEvent();
				break;
			case MotionEvent.ACTION_MOVE:
				float dy = ev.getY() - mLastY;
				// Example: with a slop of 16 and a down at y 500, a move to 490 reports nothing. A
				// move to 480 gives dy -20 and calls onScrollUp, and 480 becomes the new
				// reference.
				if (Math.abs(dy) >= mTouchSlop) {
					mLastY = ev.getY();
					if (dy < 0)
						mCallbacks.onScrollUp(getScrollY());
					else
						mCallbacks.onScrollDown(getScrollY());
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				mCallbacks.onUpOrCancelMotionEvent();
				break;
			}
		}
		return handled;
	}
}
