// Small replacement for the pull-to-refresh library's PullToRefreshBase: a vertical LinearLayout
// holding a refreshable view. Dragging the view down at its start (or up at its end) by more than
// 64dp and letting go refreshes, as the mode allows; "Loading…" shows above (or below) the view
// until onRefreshComplete. pullDownToRefresh() and pullUpToRefresh() end a pull the way that
// gesture ends. A horizontal fling reports onSwipeLeft/onSwipeRight to the OnViewScrollListener.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	/**
	 * The library's DISABLED and MANUAL_REFRESH_ONLY modes are not offered.
	 */
	public enum Mode {
		PULL_FROM_START, PULL_FROM_END, BOTH;

		boolean allowsStart() {
			return this != PULL_FROM_END;
		}

		boolean allowsEnd() {
			return this != PULL_FROM_START;
		}
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Told how the user moves the content: up or down, scrolling or stopped, swiped sideways. */
	public interface OnViewScrollListener {
		void onScrollUP();

		void onScrollDown();

		void onStop();

		void onScrolling();

		void onSwipeLeft();

		void onSwipeRight();
	}

	private final T refreshableView;
	private final TextView startIndicator;
	private final TextView endIndicator;
	private final int touchSlop;
	private final int pullDistance;
	private Mode mode = Mode.PULL_FROM_START;
	private OnRefreshListener<T> onRefreshListener;
	private OnRefreshListener2<T> onRefreshListener2;
	private OnViewScrollListener onViewScrollListener;
	private boolean refreshing;
	private float pullStartY;
	private int pulling;
	private float touchStartX, touchStartY;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	/**
	 * Layout attributes such as the library's ptrMode are not read, so setMode is the only way to
	 * change the mode.
	 */
	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = (int) (64 * context.getResources().getDisplayMetrics().density);
		startIndicator = indicator(context);
		endIndicator = indicator(context);
		refreshableView = createRefreshableView(context, attrs);
		addView(startIndicator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
		addView(endIndicator, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	private static TextView indicator(Context context) {
		TextView text = new TextView(context);
		// The library's header also shows pull and release labels during a drag; this indicator
		// appears only once a refresh starts and does not move with the pull.
		text.setText("Loading\u2026");
		text.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		text.setVisibility(GONE);
		return text;
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the view shows its very start, so a pull down can begin. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the view shows its very end, so a pull up can begin. */
	protected abstract boolean isReadyForPullEnd();

	/**
	 * Protected here but public in the library, so outside code reaches the list through
	 * getListView.
	 */
	protected T getRefreshableView() {
		return refreshableView;
	}

	protected OnViewScrollListener getOnViewScrollListener() {
		return onViewScrollListener;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		onRefreshListener = listener;
		onRefreshListener2 = null;
	}

	public void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener2 = listener;
		onRefreshListener = null;
	}

	public void setOnViewScrollListener(OnViewScrollListener listener) {
		onViewScrollListener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/**
	 * Hides the indicator at once, where the library scrolls its header back out of sight.
	 */
	public void onRefreshComplete() {
		refreshing = false;
		startIndicator.setVisibility(GONE);
		endIndicator.setVisibility(GONE);
	}

	/** Ends a pull down as the user's gesture does; false when the mode or a refresh forbids it. */
	public boolean pullDownToRefresh() {
		return refresh(true);
	}

	/** Ends a pull up as the user's gesture does; false when the mode or a refresh forbids it. */
	public boolean pullUpToRefresh() {
		return refresh(false);
	}

	private boolean refresh(boolean fromStart) {
		if (refreshing || !(fromStart ? mode.allowsStart() : mode.allowsEnd())) {
			return false;
		}
		refreshing = true;
		(fromStart ? startIndicator : endIndicator).setVisibility(VISIBLE);
		if (onRefreshListener2 != null) {
			if (fromStart) {
				onRefreshListener2.onPullDownToRefresh(this);
			} else {
				onRefreshListener2.onPullUpToRefresh(this);
			}
		} else if (onRefreshListener != null) {
			onRefreshListener.onRefresh(this);
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			touchStartX = event.getX();
			touchStartY = event.getY();
		} else if (action == MotionEvent.ACTION_UP && onViewScrollListener != null) {
			float dx = event.getX() - touchStartX;
			float dy = event.getY() - touchStartY;
			if (Math.abs(dx) > pullDistance && Math.abs(dx) > 2 * Math.abs(dy)) {
				if (dx < 0) {
					onViewScrollListener.onSwipeLeft();
				} else {
					onViewScrollListener.onSwipeRight();
				}
			}
		}
		return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			pulling = 0;
			pullStartY = event.getY();
		} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			return startPull(event);
		}
		return false;
	}

	private boolean startPull(MotionEvent event) {
		float dy = event.getY() - pullStartY;
		if (!refreshing && pulling == 0 && Math.abs(dy) > touchSlop
				&& Math.abs(dy) > Math.abs(event.getX() - touchStartX)) {
			if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
				pulling = 1;
			} else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
				pulling = -1;
			}
		}
		return pulling != 0;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pulling = 0;
			pullStartY = event.getY();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (startPull(event)) {
				float offset = (event.getY() - pullStartY) / 2;
				refreshableView.setTranslationY(pulling > 0 ? Math.max(0, offset)
						: Math.min(0, offset));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// The threshold is a fixed 64dp of translation, which is 128dp of finger travel at the
			// halved offset; the library measures the pull against its header's height.
			boolean far = Math.abs(refreshableView.getTranslationY()) >= pullDistance;
			refreshableView.setTranslationY(0);
			if (pulling != 0 && far && event.getActionMasked() == MotionEvent.ACTION_UP) {
				refresh(pulling > 0);
			}
			pulling = 0;
			return true;
		default:
			return true;
		}
	}
}
