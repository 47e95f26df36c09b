/*
 * Lists the Facebook friends who have not been invited yet and sends invitations through Facebook.
 * loadFriends signs in if needed, calling itself again after login. It then fetches the ids
 * already invited from the server and hands over to loadFacebookFriends on the UI thread.
 * showFriends filters the friends by those ids into an InviteFriendItem and opens the dialog. The
 * dialog's adapter and checkAll share the static tickedCount and enable OK at 50. invite() sends
 * the requests, records each reported id with the server and then leaves the screen.
 */
package com.dalviza.avalable.ui.activity.m;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.dalviza.avalable.adapter.DialogInviteFriendAdapter;
import com.dalviza.avalable.model.InviteFriendItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.social.SocialNetworkInf;
import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.DialogBulder;

import java.util.ArrayList;
import java.util.List;

/**
 * Invites Facebook friends: the friends not invited yet are listed in the invite dialog, and OK
 * sends the invitation through Facebook's requests dialog, then records the new ids it reports as
 * invited with the server.
 */
public class InviteFriendActivity extends MainActivity {

	/**
	 * Friends ticked in the invite dialog. DialogInviteFriendAdapter moves it by one per tick and
	 * enables OK at 50 or more.
	 */
	public static int tickedCount = 0;

	/**
	 * The adapter's lists for any type but "1" hold the Facebook friends here: the name, and the
	 * Facebook id in place of an address.
	 */
	private static final String TYPE_FACEBOOK = "facebook";

	Dialog dialog;
	CheckBox checkBoxAll;
	DialogInviteFriendAdapter adapter;
	InviteFriendItem inviteFriendItem;
	/**
	 * Starts empty and is replaced by the server's list in loadFriends before any friends are
	 * filtered.
	 */
	List<String> invitedIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.invite_friend);
		// This loading indicator is dismissed only once the friend list arrives or a step fails.
		showLoading();
		loadFriends();
	}

	/**
	 * Signs in to Facebook first when needed, then loads the ids already invited and the friends.
	 */
	private void loadFriends() {
		if (!APP().getFacebookServices().isLogedIn()) {
			SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {

				@Override
				public void onCompleted(GraphUser user, String token, Response response) {
					// After a successful login, the call repeats; this time the logged-in branch
					// is taken.
					loadFriends();
				}

				@Override
				public void onError() {
					onFail();
				}

				@Override
				public void onCancel() {
					onFail();
				}

				@Override
				public void onFail() {
					dismissLoading();
					showToast(getString(R.string.fail_login_facebook));
				}
			};
			// The login result comes back through onActivityResult, which forwards it to
			// authorizeCallback.
			APP().getFacebookServices().authorize(this, R.array.facebook_read_permissions, callback);
			return;
		}

		ServicesCallback<List<String>> callback = new ServicesCallback<List<String>>(this) {
			@Override
			public void onComplete(List<String> result) {
				// Assigned before the UI runnable is posted, so showFriends filters against the
				// server's list.
				invitedIds = result;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadFacebookFriends();
					}
				});
			}
		};
		getServices().getInviteFacebookFriends(callback);
	}

	private void loadFacebookFriends() {
		APP().getFacebookServices().getFriends(new SocialNetworkInf.GetFriendsCallback() {

			@Override
			public void onCompleted(final List<GraphUser> friends) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						if (friends == null) {
							showToast(getString(R.string.fail));
						} else {
							showFriends(friends);
						}
					}
				});
			}

			@Override
			public void onError() {
				dismissLoading();
				showToast(getString(R.string.fail_login_facebook));
			}
		});
	}

	private void showFriends(List<GraphUser> friends) {
		inviteFriendItem = new InviteFriendItem();
		// Counts only the friends that are kept, so the item's slots stay packed from 0. For
		// example, friends A, B and C with B already invited put A at 0 and C at 1.
		int index = 0;
		for (GraphUser friend : friends) {
			if (!invitedIds.contains(friend.getId())) {
				// getFriends asks for first_name and last_name, not name.
				inviteFriendItem.setNameE(index, friend.getFirstName() + " " + friend.getLastName());
				inviteFriendItem.setEmailFriend(index, friend.getId());
				inviteFriendItem.addFriendSelectEmail(index, false);
				index++;
			}
		}
		// A new dialog starts with nothing ticked, so any count left from an earlier dialog is
		// cleared.
		tickedCount = 0;

		dialog = DialogBulder.createInviteFriend(this, R.layout.invite_friend_dialog);
		checkBoxAll = (CheckBox) dialog.findViewById(R.id.checkBoxAll);
		adapter = new DialogInviteFriendAdapter(this, inviteFriendItem, TYPE_FACEBOOK, dialog, checkBoxAll);
		ListView inviteFriendListView = (ListView) dialog.findViewById(R.id.inviteFriendListView);
		inviteFriendListView.setAdapter(adapter);

		checkBoxAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAll(checkBoxAll.isChecked());
			}
		});
		dialog.findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				invite();
			}
		});
		dialog.findViewById(R.id.buttonClosePopup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.cancel();
				APP().back(InviteFriendActivity.this);
			}
		});
		dialog.show();
	}

	/**
	 * Ticks or unticks every friend, keeping the counter and OK as a tick by hand does.
	 */
	private void checkAll(boolean checked) {
		for (int i = 0; i < inviteFriendItem.getFriendSelectEmail().size(); i++) {
			if (inviteFriendItem.getFriendSelectEmail(i) != checked) {
				inviteFriendItem.setFriendSelectEmail(i, checked);
				// Only entries that actually change move the counter. For example, 60 friends with
				// 10 ticked and checkAll(true) add 50, giving 60.
				tickedCount += checked ? 1 : -1;
			}
		}
		adapter.notifyDataSetChanged();

		View btnOK = dialog.findViewById(R.id.btnOK);
		// The same 50 threshold that the adapter applies to single ticks.
		btnOK.setEnabled(tickedCount >= 50);
		btnOK.setBackgroundResource(tickedCount >= 50 ? R.drawable.edit_profile_btn_enable : R.drawable.edit_profile_btn);
	}

	private void invite() {
		// One callback serves every id that Facebook reports; its completion closes the dialog and
		// leaves the screen.
		final ServicesCallback<List<String>> callback = new ServicesCallback<List<String>>(this) {
			@Override
			public void onComplete(List<String> result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissLoading();
						dialog.cancel();
						APP().back(InviteFriendActivity.this);
					}
				});
			}
		};
		// sendInvites is handed invitedIds, the server's list, not the ticks kept in
		// inviteFriendItem.
		APP().getFacebookServices().sendInvites(this, invitedIds, new SocialNetworkInf.SendInviteCallback() {

			@Override
			public void onCompleted(String fbId) {
				showLoading();
				// Each id Facebook reports is recorded with the server under its own loading
				// indicator.
				getServices().inviteFriends(fbId, callback);
			}

			@Override
			public void onShow() {
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError() {
				// An error only shows a toast; the dialog stays open and OK can be pressed again.
				showToast(getString(R.string.fail_login_facebook));
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is handed to the Facebook services, and super is not called.
		APP().getFacebookServices().authorizeCallback(this, requestCode, resultCode, data);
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
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Invite friend";
	}
}
