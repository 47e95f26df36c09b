// Small replacement for the pull-to-refresh library's PullToRefreshListView: a PullToRefreshBase
// around a real ListView (getListView). Its scrolling reaches the OnViewScrollListener: content
// moving up (further into the list) is onScrollUP, back towards the top onScrollDown, a scroll
// starting onScrolling and coming to rest onStop.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private int lastFirstItem;
	private int lastFirstTop;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		// This listener carries the scroll reports; a listener set later on the list from
		// getListView replaces it. The library avoids this by offering its own setOnScrollListener
		// on the pull view.
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				OnViewScrollListener listener = getOnViewScrollListener();
				if (listener == null) {
					return;
				}
				if (scrollState == SCROLL_STATE_IDLE) {
					listener.onStop();
				} else {
					listener.onScrolling();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				int top = view.getChildCount() > 0 ? view.getChildAt(0).getTop() : 0;
				OnViewScrollListener listener = getOnViewScrollListener();
				if (listener != null) {
					if (firstVisibleItem > lastFirstItem
							|| (firstVisibleItem == lastFirstItem && top < lastFirstTop)) {
						listener.onScrollUP();
					} else if (firstVisibleItem < lastFirstItem
							|| (firstVisibleItem == lastFirstItem && top > lastFirstTop)) {
						listener.onScrollDown();
					}
				}
				lastFirstItem = firstVisibleItem;
				lastFirstTop = top;
			}
		});
		return list;
	}

	public ListView getListView() {
		return getRefreshableView();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected boolean isReadyForPullStart() {
		ListView list = getRefreshableView();
		if (list.getChildCount() == 0) {
			return true;
		}
		return list.getFirstVisiblePosition() == 0
				&& list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		ListView list = getRefreshableView();
		int count = list.getChildCount();
		if (count == 0) {
			return true;
		}
		View last = list.getChildAt(count - 1);
		return list.getLastVisiblePosition() == list.getCount() - 1
				&& last.getBottom() <= list.getHeight() - list.getPaddingBottom();
	}
}
