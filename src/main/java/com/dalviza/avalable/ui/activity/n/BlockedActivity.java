/*
 * Shows the list of blocked users. onCreate posts a message to a main-thread Handler, whose case
 * asks the services layer for the blocked list, and the callback sets a BlockedAdapter on the
 * ListView from the UI thread. A call to onButtonClick goes back to the previous screen.
 */
package com.dalviza.avalable.ui.activity.n;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;

import com.dalviza.avalable.adapter.BlockedAdapter;
import com.dalviza.avalable.model.BlockedItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;

import java.util.List;

public class BlockedActivity extends MainActivity {

	ListView blockedUserListView;

	Handler handler;

	final int LOAD_BLOCKED_LIST = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blocked_user);
		blockedUserListView = (ListView) findViewById(R.id.blockedUserListView);
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_BLOCKED_LIST:
					loadBlockedList();
					break;

				}// end switch
			}// handles
		};// end handler

		// Posting the load defers the request until after onCreate returns.
		handler.sendEmptyMessage(LOAD_BLOCKED_LIST);
	}// end on create

	private void loadBlockedList() {
		ServicesCallback<List<BlockedItem>> callback = new ServicesCallback<List<BlockedItem>>(
				this) {

			@Override
			public void onComplete(final List<BlockedItem> result) {
				// A null or empty result leaves the list view with no adapter, so nothing is
				// shown.
				if (result == null || result.isEmpty())
					return;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {

						BlockedAdapter adapter = new BlockedAdapter(
								BlockedActivity.this, APP(), result);
						blockedUserListView.setAdapter(adapter);

					}
				});

			}
		};
		getServices().listBlockFriend(callback);
	}

	// //// BUTTON PRESS
	@Override
	public void onButtonClick(View v) {
		APP().back(this);
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Block list";
	}
}// end class
