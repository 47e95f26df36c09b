/*
 * Shows a grid of shared friends or shared interests, read from lists that another screen leaves
 * in the app's temp cache under FRIEND_LIST and INTERESTS_LIST. If both lists have entries,
 * friends take priority, and the title and adapter are chosen to match. If neither list has items,
 * the screen closes at once.
 */
package com.dalviza.avalable.ui.activity.m;

import android.os.Bundle;
import android.view.View;
import android.widget.GridView;

import com.dalviza.avalable.adapter.ShareFriendAdapter;
import com.dalviza.avalable.adapter.ShareInterestAdapter;
import com.dalviza.avalable.model.FriendItem;
import com.dalviza.avalable.model.MatchInterestItem;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class ViewShareFriendActivity extends MainActivity {

	GridView shareFirendGrid;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.profile_share_friend);

		shareFirendGrid = (GridView) findViewById(R.id.shareFirendGrid);

		TextViewPlus titleBarText = (TextViewPlus) findViewById(R.id.titleBarText);

		@SuppressWarnings("unchecked")
		List<FriendItem> friendItems = (List<FriendItem>) APP().getTempCache(
				"FRIEND_LIST");

		@SuppressWarnings("unchecked")
		List<MatchInterestItem> interestsItems = (List<MatchInterestItem>) APP()
				.getTempCache("INTERESTS_LIST");

		// For example, an empty friend list with one interest gives the SHARED_INTERESTS title and
		// a ShareInterestAdapter.
		if (friendItems != null && !friendItems.isEmpty()) {
			titleBarText.setText(R.string.SHARED_FRIENDS);
			ShareFriendAdapter adapter = new ShareFriendAdapter(this,
					friendItems);

			shareFirendGrid.setAdapter(adapter);
		} else if (interestsItems != null && !interestsItems.isEmpty()) {
			titleBarText.setText(R.string.SHARED_INTERESTS);
			ShareInterestAdapter adapter = new ShareInterestAdapter(this,
					interestsItems);
			shareFirendGrid.setAdapter(adapter);
		} else {
			// Both lists are missing or empty, so there is nothing to show and the activity goes
			// back.
			APP().back(this);
		}

	}

	@Override
	public void onButtonClick(View v) {

		switch (v.getId()) {
		case R.id.buttonBack:

			APP().back(this);
			break;

		}

	}

	@Override
	protected String trackerCategory() {
		return "Share Friend";
	}
}
