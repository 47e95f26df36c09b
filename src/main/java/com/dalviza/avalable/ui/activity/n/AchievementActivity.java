/*
 * Builds the achievements board: the services layer returns the coin total and achievement list,
 * one row is inflated per item, and each row's button posts a message to a main-thread Handler
 * that dispatches every action. Codes 0–7 are the achievement actions, taken from the item's key,
 * and codes above 100 are internal steps for loading, Twitter and Facebook login, and follow
 * confirmation. A login step reposts its original action on success, so the action reruns once the
 * account is connected. Each message carries the item's completed flag and list index, and later
 * steps read and mark achievementList by that index.
 */
package com.dalviza.avalable.ui.activity.n;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.dalviza.avalable.libs.DisplayImageHelper;
import com.dalviza.avalable.model.AchievementItem;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.social.SocialNetworkInf;
import com.dalviza.avalable.twitter.TwitterServices;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.UpdateProfileActivity;
import com.dalviza.avalable.ui.activity.m.VerifyActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.ButtonPlus;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public class AchievementActivity extends MainMenuActivity {
	final static private String TAG = "AchievementActivity";
	/**
	 * Vertical container that receives one inflated row per achievement; the confirmation code
	 * later looks a row up at child index + 1.
	 */
	LinearLayout achievementsListView;

	DisplayImageOptions options;
	LayoutInflater inflater;

	/**
	 * Set by the load callback from the server result and changed in place when an item is marked
	 * complete; click listeners and confirmation steps read it by list index.
	 */
	List<AchievementItem> achievementList;

	/**
	 * Codes 0–7 must equal the numeric keys of the achievement items, because a row's click posts
	 * Integer.parseInt(item.getKey()) as the message code; a key matching no case is dropped by
	 * the switch.
	 */
	final int COMPLETE_MATCH_TEST = 0;
	final int COMPLETE_PROFILE = 1;
	final int VERIFY_PROFILE = 2;
	final int INVITE_FACEBOOK_FRIENDS = 3;
	final int LIKE_FACEBOOK = 4;
	final int FOLLOW_TWITTER = 5;
	final int SHARE_FACEBOOK = 6;
	final int SHARE_TWITTER = 7;
	final int LOAD_ACHIEVEMENT_LIST = 101;

	/**
	 * Internal step codes are kept above 100 so they never collide with the 0–7 range used by item
	 * keys.
	 */
	final int LOGIN_TWITTER = 102;
	final int FOLLOW_TWITTER_OK = 103;
	final int LOGIN_FACEBOOK = 104;

	Handler handler; // handler for commiting back ground task
	TextViewPlus achievementsTitle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContainer(R.layout.menu_left, R.layout.achievement_board,
				R.id.buttonMenu);
		options = DisplayImageHelper.getSample(this, R.drawable.empty);
		achievementsListView = (LinearLayout) findViewById(R.id.achievementsListView);
		achievementsTitle = (TextViewPlus) findViewById(R.id.achievementsTitle);
		// The title format takes the completed count, total count and coin total; all three start
		// at zero until the list arrives.
		achievementsTitle.setText(getString(R.string.ACHIEVEMENTS_TITLE, 0, 0,
				0));
		inflater = getLayoutInflater();

		// Created in onCreate with no Looper argument, so it runs messages on the main thread and
		// the UI work in its cases happens there.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				// Messages without these keys, such as the empty load message, read false and 0.
				boolean flag = msg.getData().getBoolean("flag");
				int index = msg.getData().getInt("index");
				switch (msg.what) {
				case COMPLETE_MATCH_TEST:
					completeMatchTest(flag, index);
					break;
				case COMPLETE_PROFILE:
					completeProfile(flag, index);
					break;
				case VERIFY_PROFILE:
					verifyProfile(flag, index);
					break;
				case INVITE_FACEBOOK_FRIENDS:
					inviteFacebook(flag, index);
					break;
				case LIKE_FACEBOOK:
					likeFacebook(flag, index);
					break;
				case FOLLOW_TWITTER:
					followTwitter(flag, index);
					break;
				case SHARE_FACEBOOK:
					shareFacebook(flag, index);
					break;
				case SHARE_TWITTER:
					shareTwitter(flag, index);
					break;

				case LOGIN_TWITTER:
					boolean isShare = msg.getData().getBoolean("share", false);
					loginTwitter(flag, index, isShare);
					break;
				case LOAD_ACHIEVEMENT_LIST:
					loadAchievement();
					break;
				case FOLLOW_TWITTER_OK:
					followTwitterOK(index);
					break;
				case LOGIN_FACEBOOK:
					isShare = msg.getData().getBoolean("share", false);
					loginFacebook(flag, index, isShare);
					break;
				}
			}
		};
		// Posting the load instead of calling it directly starts the request after onCreate
		// returns.
		handler.sendEmptyMessage(LOAD_ACHIEVEMENT_LIST);
	}

	/**
	 * Both the profile and match-test actions open UpdateProfileActivity, and only while the item
	 * is unfinished; clicking a finished item does nothing.
	 */
	private void completeProfile(boolean flag, int index) {
		// check if dont finish go to fill profile
		if (!flag)
			APP().next(this, new Intent(this, UpdateProfileActivity.class));
	}

	private void completeMatchTest(boolean flag, int index) {
		// check if dont finish go to fill test
		if (!flag)
			APP().next(this, new Intent(this, UpdateProfileActivity.class));
	}

	private void verifyProfile(boolean flag, int index) {
		// go to verify screen
		APP().next(this, new Intent(this, VerifyActivity.class));
	}

	private void inviteFacebook(boolean flag, int index) {
		APP().nextNotFinish(this, new Intent(this, InviteFriendActivity.class));

	}

	private void likeFacebook(boolean flag, int index) {
		try {
			getPackageManager().getPackageInfo("com.facebook.katana", 0);

			Intent facebook = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("fb://profile/"
							+ getString(R.string.facebook_page_id)));
			startActivity(facebook);
		} catch (Exception e) {
			Intent facebook = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/"
							+ getString(R.string.facebook_page)));
			startActivity(facebook);
		}

	}

	private void followTwitter(final boolean flag, final int index) {
		// Runs only for an unfinished item. Without a Twitter token it posts LOGIN_TWITTER with
		// share false; loginTwitter then reposts FOLLOW_TWITTER, which now takes the else branch,
		// follows through the Twitter services and on success posts FOLLOW_TWITTER_OK with the
		// same index.
		if (!flag) {
			// if not login twitter yet or not full access token yet
			if (!APP().getTwitterServices().hasAccessToken()) {
				Message msg = handler.obtainMessage(LOGIN_TWITTER);
				msg.getData().putBoolean("share", false);
				msg.getData().putBoolean("flag", flag);
				msg.getData().putInt("index", index);
				handler.sendMessage(msg);
			} else {
				TwitterServices.TwitterCallback callback = new TwitterServices.TwitterCallback() {
					@Override
					public void onComplete(String value) {
						Message msg = handler.obtainMessage(FOLLOW_TWITTER_OK);
						msg.getData().putBoolean("flag", flag);
						msg.getData().putInt("index", index);
						handler.sendMessage(msg);

					}

					@Override
					public void onError(String value) {

					}

					@Override
					public void noAuthentication() {

					}
				};
				APP().getTwitterServices().followUS(callback);
			}

		} // end if flag do nothing

	}

	/**
	 * Reports the follow to the app's server, then on the UI thread marks the item complete and
	 * restyles its row. For index 2, the view at child 3 is restyled, but only if its tag is 2.
	 */
	protected void followTwitterOK(final int index) {
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {

			@Override
			public void onComplete(Boolean result) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final AchievementItem item = achievementList
								.get(index);
						item.setFlag(true); // change status
						View vi = achievementsListView
								.getChildAt(index + 1 /* for title */);
						// only update the row whose tag matches the index
						if (vi != null && vi.getTag() instanceof Integer
								&& (Integer) vi.getTag() == index) {

							final ButtonPlus buttonAction = (ButtonPlus) vi
									.findViewById(R.id.buttonAction);

							ImageView icon = (ImageView) vi
									.findViewById(R.id.icon);
							setButtonActive(buttonAction, icon,
									item.getIconUrlActive());
						}// end check view

					}
				});

			}
		};
		getServices().followUsOnTwitter(callback);
	}

	protected void likeFacebookOK(final int index) {
		new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				// result ok
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final AchievementItem item = achievementList
								.get(index);
						item.setFlag(true); // change status
						View vi = achievementsListView
								.getChildAt(index + 1 /* for title */);
						// only update the row whose tag matches the index
						if (vi != null && vi.getTag() instanceof Integer
								&& (Integer) vi.getTag() == index) {

							final ButtonPlus buttonAction = (ButtonPlus) vi
									.findViewById(R.id.buttonAction);

							ImageView icon = (ImageView) vi
									.findViewById(R.id.icon);
							setButtonActive(buttonAction, icon,
									item.getIconUrlActive());
						}// end check view

					}
				});

			}
		};
	}

	private void shareFacebook(boolean flag, int index) {
		Log.i(TAG, "shareFacebook");
		// go to sharing
		// login facebook first if needed
		if (!APP().getFacebookServices().isLogedIn()) {
			Message msg = handler.obtainMessage(LOGIN_FACEBOOK);
			msg.getData().putInt("index", index);
			msg.getData().putBoolean("flag", flag);
			msg.getData().putBoolean("share", true);
			handler.sendMessage(msg);
		} else {
			Intent post = new Intent(this, CreatePostActivity.class);
			post.putExtra("shareFacebook", true);
			APP().next(this, post);
		}

	}

	private void shareTwitter(boolean flag, int index) {
		Log.i(TAG, "shareTwitter");
		showLoading();
		// go to share
		// check twitter access token
		// authorize at the same time
		if (!APP().getTwitterServices().hasAccessToken()) {
			Message msg = handler.obtainMessage(LOGIN_TWITTER);
			msg.getData().putInt("index", index);
			msg.getData().putBoolean("flag", flag);
			msg.getData().putBoolean("share", true);
			handler.sendMessage(msg);
		} else {
			Intent post = new Intent(this, CreatePostActivity.class);
			post.putExtra("shareTwitter", true);
			APP().next(this, post);

		}

	}

	/**
	 * Starts Twitter authorization and, on completion, reposts the original action with the saved
	 * flag and index; isShare selects SHARE_TWITTER or FOLLOW_TWITTER. Errors and missing
	 * authentication post nothing.
	 */
	private void loginTwitter(final boolean flag, final int index,
			final boolean isShare) {
		TwitterServices.TwitterCallback callback = new TwitterServices.TwitterCallback() {

			@Override
			public void onError(String value) {

			}

			@Override
			public void onComplete(String value) {
				Message msg;
				if (isShare)
					msg = handler.obtainMessage(SHARE_TWITTER);
				else
					msg = handler.obtainMessage(FOLLOW_TWITTER);
				msg.getData().putInt("index", index);
				msg.getData().putBoolean("flag", flag);
				handler.sendMessage(msg);
			}

			@Override
			public void noAuthentication() {

			}
		};
		dismissLoading();
		// The indicator shown by the caller is dismissed first, and a fresh showLoading() result
		// is handed to authorize.
		APP().getTwitterServices().authorize(this, callback, showLoading());
	}

	/**
	 * Restyles one row as completed and refreshes the title. The completed count is taken from
	 * achievementList at call time, after the caller has set the item's flag, so with 3 of 8 items
	 * flagged the title reads 3 and 8 plus the coin total stored under MY_COIN.
	 */
	private void setButtonActive(final ButtonPlus buttonAction,
			final ImageView icon, final String iconUrlActive) {
		int past = 0;
		for (AchievementItem item : achievementList) {
			if (item.isFlag())
				past++;
		}
		final int p = past;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				buttonAction
						.setBackgroundResource(R.drawable.achievements_reward_simple_green);
				// Uses the same width and active height as the active icon params in
				// loadAchievement, so a newly completed row matches rows that were loaded as
				// completed.
				int dimen = (int) getResources().getDimension(
						R.dimen.achievements_icon_size);
				int dimenActive = (int) getResources().getDimension(
						R.dimen.achievements_icon_active_height);
				LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(
						dimen, dimenActive);
				iconParam.gravity = Gravity.CENTER;
				icon.setLayoutParams(iconParam);
				imageLoader.displayImage(iconUrlActive, icon, options);

				achievementsTitle.setText(getString(
						R.string.ACHIEVEMENTS_TITLE, p,
						achievementList.size(), APP().getDBInt("MY_COIN")));
			}
		});
	}

	/**
	 * Forwards every activity result to the Facebook services, so results from the Facebook login
	 * started by loginFacebook reach its authorizeCallback.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		APP().getFacebookServices()
				.authorizeCallback(this, requestCode, resultCode, data);

	}

	/**
	 * Requests the achievement list with the current Facebook access token, then builds the rows
	 * on the UI thread and hides the loading indicator.
	 */
	private void loadAchievement() {
		showLoading();
		ServicesCallback<Object[]> callback = new ServicesCallback<Object[]>(
				this) {

			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(Object[] result) {
				// after get data will load to view
				if (result != null && result.length == 2) {
					final int coins = (Integer) result[0];
					achievementList = (List<AchievementItem>) result[1];
					// DO LAYOUT
					int iconWidth = (int) getResources().getDimension(
							R.dimen.achievements_icon_size);
					int iconHeightMax = (int) getResources().getDimension(
							R.dimen.achievements_icon_active_height);

					// Two LayoutParams objects are built once and shared by every row: square
					// icons for unfinished items and taller icons for finished ones.
					final LinearLayout.LayoutParams iconNormalParam = new LinearLayout.LayoutParams(
							iconWidth, iconWidth);
					final LinearLayout.LayoutParams iconActiveParam = new LinearLayout.LayoutParams(
							iconWidth, iconHeightMax);

					iconNormalParam.gravity = Gravity.CENTER;
					iconActiveParam.gravity = Gravity.CENTER;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Counts finished items while the rows are built, so for a list of 5
							// with 2 flagged the title shows 2, 5 and the server coin total.
							int past = 0; // count past
							for (int i = 0; i < achievementList.size(); i++) {
								final AchievementItem item = achievementList
										.get(i);
								final int position = i;
								if (item.isFlag())
									past++;

								View vi = inflater.inflate(
										R.layout.achievement_board_item, null);

								ImageView icon = (ImageView) vi
										.findViewById(R.id.icon);
								TextViewPlus textName = (TextViewPlus) vi
										.findViewById(R.id.textName);
								TextViewPlus textDesc = (TextViewPlus) vi
										.findViewById(R.id.textDesc);

								ButtonPlus buttonAction = (ButtonPlus) vi
										.findViewById(R.id.buttonAction);
								if (item.isFlag()) {
									icon.setLayoutParams(iconActiveParam);
									buttonAction
											.setBackgroundResource(R.drawable.achievements_reward_simple_green);
									imageLoader.displayImage(
											item.getIconUrlActive(), icon,
											options);
								} else {
									icon.setLayoutParams(iconNormalParam);
									buttonAction
											.setBackgroundResource(R.drawable.achievements_reward_simple_grey);
									imageLoader.displayImage(item.getIconUrl(),
											icon, options);
								}

								textName.setText(item.getName());
								textDesc.setText(item.getDetail());
								buttonAction.setText(item.getCoins() + "");

								// click
								buttonAction
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												// The listener reads item.isFlag() when clicked, not
												// when built, so once followTwitterOK has set the
												// flag, a later click sends true and followTwitter
												// does nothing.
												Message msg = handler
														.obtainMessage(Integer.parseInt(item
																.getKey()));
												msg.getData()
														.putBoolean("flag",
																item.isFlag());
												msg.getData().putInt("index",
														position);
												handler.sendMessage(msg);
											}
										});

								// The tag records the row's list index, which the confirmation
								// step checks before restyling.
								vi.setTag(i);// set tag
								achievementsListView.addView(vi);
							}//
							achievementsTitle
									.setText(getString(
											R.string.ACHIEVEMENTS_TITLE, past,
											achievementList.size(), coins));

							dismissLoading();
						}// end run
					});

				}// end check
			}
		};

		// key token for the request
		String facebookToken = APP().getFacebookServices().getAccessToken();

		// The callback fires later, so achievementList stays unset until the server responds.
		getServices().listAchievement(facebookToken, callback);
	}

	/**
	 * Asks the Facebook services to authorize with the read-permissions array. On success it
	 * reposts SHARE_FACEBOOK or LIKE_FACEBOOK, chosen by isShare, with the saved flag and index;
	 * error and cancel both go to onFail, which hides loading and shows a failure toast.
	 */
	private void loginFacebook(final boolean flag, final int index,
			final boolean isShare) {

		SocialNetworkInf.LoginCallback callback = new SocialNetworkInf.LoginCallback() {

			@Override
			public void onCompleted(GraphUser user, String token, Response response) {
				Message msg;
				if (isShare)
					msg = handler.obtainMessage(SHARE_FACEBOOK);
				else
					msg = handler.obtainMessage(LIKE_FACEBOOK);
				msg.getData().putInt("index", index);
				msg.getData().putBoolean("flag", flag);
				handler.sendMessage(msg);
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
		APP().getFacebookServices()
				.authorize(this, R.array.facebook_read_permissions, callback);
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Achievement board";
	}
}
