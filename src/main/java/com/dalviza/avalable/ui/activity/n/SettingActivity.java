/*
 * Runs the settings screen. It shows the profile's push and email notification flags as switch
 * backgrounds, flips one flag per tap and sends the whole set to the server. It also opens help,
 * legal, feedback, rating and social pages. Logout, cache clearing and account deletion each go
 * through a confirmation dialog whose OK button posts a message code to one Handler, so the work
 * runs on a later turn of the main loop. A successful deletion posts the logout code, so both
 * paths end in the same sign-out. The object returned by APP().getMyProfile() is the shared state
 * that every method reads or writes.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.dialog.PopupMenu;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.MainMenuActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends MainMenuActivity {

	private static final String TAG = "SettingActivity";

	/**
	 * Created in onCreate on the thread that runs it, so handleMessage runs there too; the dialog
	 * buttons and the delete callback reach it through sendEmptyMessage.
	 */
	Handler handler;
	/**
	 * Message codes carried in Message.what; handleMessage switches on them, and a code with no
	 * case falls to default and does nothing.
	 */
	final int CLEAR_CACHE = 1;
	final int LOGOUT_ACTION = 2;
	final int DELETE_ACC = 3;
	final int BACK_PAGE = 4;

	private boolean isBack = true;

	private static final long CACHE_APP = Long.MAX_VALUE;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContainer must run before any findViewById below, because the version label and
		// switch buttons live in the inflated setting layout.
		setContainer(R.layout.menu_left, R.layout.setting,
				R.id.buttonMenu);

		// Any failure while reading the package info or setting the label is swallowed, so the
		// version text just stays as the layout left it.
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			TextViewPlus appVersion = (TextViewPlus) findViewById(R.id.appVersionShow);
			appVersion.setText(pInfo.versionName);
		} catch (Exception e) {
		}

		// A Handler subclass that maps each posted code to its action; it is built before any
		// dialog can exist, so handler is never null when a button posts to it.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case CLEAR_CACHE:
					clearCacheAction();
					break;
				case LOGOUT_ACTION:
					logoutAction();
					break;
				case DELETE_ACC:
					deleteAccountAction();
					break;
				default:
					break;
				}
			}
		};

		Log.i(TAG, "isNotificationFriendRequest = " + APP().getMyProfile().isNotificationFriendRequest());
		Log.i(TAG, "isNotificationCommentPost = " + APP().getMyProfile().isNotificationCommentPost());
		Log.i(TAG, "isNotificationLikePost = " + APP().getMyProfile().isNotificationLikePost());
		Log.i(TAG, "isNotificationChatMessage = " + APP().getMyProfile().isNotificationChatMessage());

		// Only flags that are true change a background to switch_on; false flags keep whatever
		// drawable the layout declares, so the layout's default should be the off state.
		if (APP().getMyProfile().isNotificationFriendRequest()) {
			findViewById(R.id.buttonNotiFriendReq).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isNotificationCommentPost()) {
			findViewById(R.id.buttonNotiPost).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isNotificationLikePost()) {
			findViewById(R.id.buttonNotiLike).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isNotificationChatMessage()) {
			findViewById(R.id.buttonNotiChat).setBackgroundResource(R.drawable.switch_on);
		}

		// The email flags get the same treatment as the push flags above, each switch reading its
		// own getter.
		if (APP().getMyProfile().isENotificationCommentOnPost()) {
			findViewById(R.id.buttonENotiCommentPost).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isENotificationLikeOnPost()) {
			findViewById(R.id.buttonENotiLikeOnPost).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isENotificationNewMatches()) {
			findViewById(R.id.buttonENotiMatches).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isENotificationNewMsg()) {
			findViewById(R.id.buttonENotiNewMsg).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isENotificationPopularPost()) {
			findViewById(R.id.buttonENotiPopularPost).setBackgroundResource(R.drawable.switch_on);
		}
		if (APP().getMyProfile().isENotificationReqFriend()) {
			findViewById(R.id.buttonENotiReqFriend).setBackgroundResource(R.drawable.switch_on);
		}
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		case R.id.buttonBlockUser:
			APP().nextNotFinish(this, new Intent(this, BlockedActivity.class));
			break;
		case R.id.buttonNotiFriendReq:
			APP().getMyProfile().setNotificationFriendRequest(!APP().getMyProfile().isNotificationFriendRequest());
			if (APP().getMyProfile().isNotificationFriendRequest()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonNotiPost:
			APP().getMyProfile().setNotificationCommentPost(!APP().getMyProfile().isNotificationCommentPost());
			if (APP().getMyProfile().isNotificationCommentPost()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonNotiLike:
			APP().getMyProfile().setNotificationLikePost(!APP().getMyProfile().isNotificationLikePost());
			if (APP().getMyProfile().isNotificationLikePost()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonNotiChat:
			APP().getMyProfile().setNotificationChatMessage(!APP().getMyProfile().isNotificationChatMessage());
			if (APP().getMyProfile().isNotificationChatMessage()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;

		// The email switches toggle profile fields in the same way, but saveNoti writes only the
		// four push flags to preferences; these go to the server alone.
		case R.id.buttonENotiNewMsg:
			APP().getMyProfile().setENotificationNewMsg(!APP().getMyProfile().isENotificationNewMsg());
			if (APP().getMyProfile().isENotificationNewMsg()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonENotiMatches:
			APP().getMyProfile().setENotificationNewMatches(!APP().getMyProfile().isENotificationNewMatches());
			if (APP().getMyProfile().isENotificationNewMatches()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonENotiReqFriend:
			APP().getMyProfile().setENotificationReqFriend(!APP().getMyProfile().isENotificationReqFriend());
			if (APP().getMyProfile().isENotificationReqFriend()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;

		case R.id.buttonENotiCommentPost:
			APP().getMyProfile().setENotificationCommentOnPost(!APP().getMyProfile().isENotificationCommentOnPost());
			if (APP().getMyProfile().isENotificationCommentOnPost()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonENotiLikeOnPost:
			APP().getMyProfile().setENotificationLikeOnPost(!APP().getMyProfile().isENotificationLikeOnPost());
			if (APP().getMyProfile().isENotificationLikeOnPost()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;
		case R.id.buttonENotiPopularPost:
			APP().getMyProfile().setENotificationPopularPost(!APP().getMyProfile().isENotificationPopularPost());
			if (APP().getMyProfile().isENotificationPopularPost()) {
				v.setBackgroundResource(R.drawable.switch_on);
			} else {
				v.setBackgroundResource(R.drawable.switch_off);
			}
			saveNoti();
			break;

		case R.id.buttonAbout:
			APP().nextNotFinish(this, new Intent(this, AboutActivity.class));
			break;
		case R.id.buttonTerms:
			openWebView(getString(R.string.TERMS_OF_SERVICE), getString(R.string.avalable_terms));
			break;
		case R.id.buttonPrivacy:
			openWebView(getString(R.string.PRIVACY_POLICY), getString(R.string.avalable_privacy));
			break;
		case R.id.buttonReport:
			reportProblem();
			break;
		case R.id.buttonContact:
			contactUS(getString(R.string.CONTACT_US_SUBJECT));
			break;
		case R.id.buttonRate:
			rateApp();
			break;
		case R.id.buttonOnFacebook:
			openFacebook();
			break;
		case R.id.buttonOnTwitter:
			openTwitter();
			break;
		case R.id.buttonLogout:
			logout();
			break;
		case R.id.buttonClearCache:
			clearCache();
			break;
		case R.id.buttonDeleteAccount:
			deleteAccount();
			break;
		// Ids not handled here go to the parent class, which keeps handling buttons it owns, such
		// as the menu button passed to setContainer.
		default:
			super.onButtonClick(v);
			break;
		}

	}

	/**
	 * Persists the settings after a toggle. The four push flags go to local preferences, then all
	 * ten flags go to the server in one request.
	 */
	private void saveNoti() {
		// The callback ignores the result, so a failed save leaves the profile and the switches
		// showing the new value.
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
			}
		};
		SharedPreferences.Editor editor = APP().getDBEditor();
		editor.putBoolean("notification_friend_request", APP().getMyProfile().isNotificationFriendRequest());
		editor.putBoolean("notification_comment_post", APP().getMyProfile().isNotificationCommentPost());
		editor.putBoolean("notification_like_post", APP().getMyProfile().isNotificationLikePost());
		editor.putBoolean("notification_chat_message", APP().getMyProfile().isNotificationChatMessage());
		// commit writes synchronously on the calling thread, so the preferences are on disk before
		// the network request starts.
		editor.commit();

		Map<String, String> params = new HashMap<String, String>();
		// Concatenating with "" turns each boolean into the string "true" or "false", the form the
		// params map carries to the server.
		params.put("notification_friend_request", "" + APP().getMyProfile().isNotificationFriendRequest());
		params.put("notification_comment_post", "" + APP().getMyProfile().isNotificationCommentPost());
		params.put("notification_like_post", "" + APP().getMyProfile().isNotificationLikePost());
		params.put("notification_chat_message", "" + APP().getMyProfile().isNotificationChatMessage());

		// The server keys for the email flags differ from the profile getter names; the mapping is
		// fixed here, one key per getter.
		params.put("email_friend_request", "" + APP().getMyProfile().isENotificationReqFriend());
		params.put("email_matches", "" + APP().getMyProfile().isENotificationNewMatches());
		params.put("email_popular", "" + APP().getMyProfile().isENotificationPopularPost());
		params.put("email_chat", "" + APP().getMyProfile().isENotificationNewMsg());
		params.put("email_like", "" + APP().getMyProfile().isENotificationLikeOnPost());
		params.put("email_comment", "" + APP().getMyProfile().isENotificationCommentOnPost());

		getServices().saveSettings(params, callback);
	}

	/**
	 * Hands the title and url to SettingWebViewActivity as the "title" and "url" extras;
	 * nextNotFinish is used, so this screen stays on the back stack.
	 */
	private void openWebView(String title, String url) {
		Intent web = new Intent(this, SettingWebViewActivity.class);
		web.putExtra("title", title);
		web.putExtra("url", url);
		APP().nextNotFinish(this, web);
	}

	/**
	 * Builds a three-item popup of report categories. Picking an item sends an email whose subject
	 * is that item's title.
	 */
	private void reportProblem() {
		int iconSize = (int) getResources().getDimension(R.dimen.menu_popup_icon_size);

		// Ids "1" to "3" only tell the items apart; the selection handler uses the title alone.
		final MenuItem<String> reportFeedback = new MenuItem<String>();
		reportFeedback.setIcon(getResources().getDrawable(R.drawable.icon_report));
		reportFeedback.setItemId("1");
		reportFeedback.setTitle(getString(R.string.REPORT_FEEDBACK_EMAIL_SUBJECT));
		reportFeedback.setIconSize(iconSize);

		final MenuItem<String> reportBroken = new MenuItem<String>();
		reportBroken.setIcon(getResources().getDrawable(R.drawable.icon_report));
		reportBroken.setItemId("2");
		reportBroken.setTitle(getString(R.string.REPORT_BROKEN_EMAIL_SUBJECT));
		reportBroken.setIconSize(iconSize);

		final MenuItem<String> reportSpam = new MenuItem<String>();
		reportSpam.setIcon(getResources().getDrawable(R.drawable.icon_report));
		reportSpam.setItemId("3");
		reportSpam.setTitle(getString(R.string.REPORT_SPAM_EMAIL_SUBJECT));
		reportSpam.setIconSize(iconSize);

		final PopupMenu<String> menu = new PopupMenu<String>(this);
		menu.add(reportFeedback);
		menu.add(reportBroken);
		menu.add(reportSpam);
		menu.setOnItemSelectedListener(new PopupMenu.OnItemSelectedListener<String>() {
			@Override
			public void onItemSelected(final MenuItem<String> item) {
				// The selection work is posted with runOnUiThread, so the chooser start and the
				// dismiss run on the UI thread whatever thread delivers the callback.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						contactUS(item.getTitle());
						menu.dismiss();
					}
				});
			}
		});
		menu.show();
	}

	private void contactUS(String subject) {
		// The email body template is filled with the device model, the OS release and the
		// username, in that order, matching the placeholders of EMAIL_BODY.
		String body = getString(R.string.EMAIL_BODY, Build.MODEL, Build.VERSION.RELEASE, APP().getMyProfile().getUsername());

		Intent email = new Intent(Intent.ACTION_SEND);
		email.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.avalable_email) });
		email.putExtra(Intent.EXTRA_SUBJECT, subject);
		email.putExtra(Intent.EXTRA_TEXT, body);
		// The type message/rfc822 limits the chooser to apps that handle email messages;
		// EXTRA_EMAIL must be a String array, even for one address.
		email.setType("message/rfc822");
		startActivity(Intent.createChooser(email, getString(R.string.CONTACT_US)));

	}

	/**
	 * Opens the store page for this package through the market scheme. If no app handles it,
	 * startActivity throws ActivityNotFoundException and the catch ignores it, so the tap does
	 * nothing.
	 */
	private void rateApp() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent rate = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(rate);
		} catch (Exception e) {
		}
	}

	private void openFacebook() {
		try {
			// getPackageInfo throws NameNotFoundException when the Facebook app is absent, which
			// jumps to the web fallback before the app intent is built.
			getPackageManager().getPackageInfo("com.facebook.katana", 0);
			Intent facebook = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/" + getString(R.string.facebook_page_id)));
			startActivity(facebook);
		} catch (Exception e) {
			// Reached when the app is missing or when startActivity for the fb URI throws; the web
			// fallback is not inside a try, so an exception here leaves the method.
			Intent facebook = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://www.facebook.com/" + getString(R.string.facebook_page)));
			startActivity(facebook);
		}
	}

	private void openTwitter() {
		try {
			// There is no install check here. An exception from startActivity, such as no activity
			// for the twitter scheme, is the only route to the web fallback.
			Intent twitter = new Intent(Intent.ACTION_VIEW,
					Uri.parse("twitter://user?screen_name=" + getString(R.string.twitter_username)));
			startActivity(twitter);
		} catch (Exception e) {
			Intent twitter = new Intent(Intent.ACTION_VIEW,
					Uri.parse("https://twitter.com/#!/" + getString(R.string.twitter_username)));
			startActivity(twitter);
		}
	}

	/**
	 * Shows a confirm dialog whose OK label is LOG_OUT. Cancel only closes it, and OK posts
	 * LOGOUT_ACTION to handler.
	 */
	private void logout() {
		final Dialog dialog = DialogBulder.create(this, R.layout.dialog_alert);
		Button cancel = (Button) dialog.findViewById(R.id.alertCancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.alertOK);
		ok.setText(getString(R.string.LOG_OUT));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The code is posted before the dialog is cancelled, so logoutAction runs on a
				// later turn of the loop, after this click handler returns.
				handler.sendEmptyMessage(LOGOUT_ACTION);
				dialog.cancel();
			}
		});
		TextViewPlus message = (TextViewPlus) dialog.findViewById(R.id.alertMessage);
		message.setText(R.string.LOGOUT_ALERT);
		dialog.show();
	}

	/**
	 * Same dialog pattern as logout, but OK posts CLEAR_CACHE and the message text is the cache
	 * warning.
	 */
	private void clearCache() {
		final Dialog dialog = DialogBulder.create(this, R.layout.dialog_alert);
		Button cancel = (Button) dialog.findViewById(R.id.alertCancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.alertOK);
		ok.setText(getString(R.string.CLEAR_CACHE));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(CLEAR_CACHE);
				dialog.cancel();
			}
		});
		TextViewPlus message = (TextViewPlus) dialog.findViewById(R.id.alertMessage);
		message.setText(R.string.CLEAR_CACHE_ALERT);

		dialog.show();
	}

	/**
	 * Same dialog pattern again; OK posts DELETE_ACC, which leads to deleteAccountAction.
	 */
	private void deleteAccount() {
		final Dialog dialog = DialogBulder.create(this, R.layout.dialog_alert);
		Button cancel = (Button) dialog.findViewById(R.id.alertCancel);
		cancel.setVisibility(View.VISIBLE);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				dialog.cancel();
			}
		});
		Button ok = (Button) dialog.findViewById(R.id.alertOK);
		ok.setText(getString(R.string.DELETE_ACCOUNT));
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.sendEmptyMessage(DELETE_ACC);
				dialog.cancel();
			}
		});
		TextViewPlus message = (TextViewPlus) dialog.findViewById(R.id.alertMessage);
		message.setText(R.string.DELETE_ACCOUNT_ALERT);
		dialog.show();
	}

	/**
	 * Clears the image loader's disk cache, then its memory cache, then every table through
	 * DBHelper.
	 */
	private void clearCacheAction() {

		// Each cache clear has its own try, so a failure in the disk clear still lets the memory
		// clear and the database wipe run.
		try {
			ImageLoader.getInstance().clearDiscCache();
		} catch (Exception e) {
		}
		try {
			ImageLoader.getInstance().clearMemoryCache();
		} catch (Exception e) {
		}

		// The database wipe sits outside any try, so an exception here reaches the handler thread.
		DBHelper.getDBHelper(this).clearAllDB();

	}

	/**
	 * Signs out and replaces this screen with the walkthrough.
	 */
	private void logoutAction() {
		isBack = false;
		showLoading();
		// APP().logout runs on the calling thread between showLoading and dismissLoading, so the
		// loading view covers only this synchronous call.
		APP().logout(this);
		dismissLoading();
		Intent intent = new Intent(SettingActivity.this, WalkthroughActivity.class);
		// FLAG_ACTIVITY_CLEAR_TOP clears the activities above an existing walkthrough instance in
		// the task; finish then removes this screen too.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	/**
	 * Asks the server to delete the user and hands a successful result back into the logout path.
	 */
	private void deleteAccountAction() {
		isBack = false;
		showLoading();
		// Only a true result leads on to logout. A refusal comes to onFail, whose alert dismisses
		// the loading view; isBack is not reset.
		ServicesCallback<Boolean> callback = new ServicesCallback<Boolean>(this) {
			@Override
			public void onComplete(Boolean result) {
				if (result) {
					// Posting instead of calling logoutAction directly makes the sign-out run on
					// the handler's thread, whichever thread delivers onComplete.
					handler.sendEmptyMessage(LOGOUT_ACTION);
				}
			}

		};
		APP().getServices().deleteUser(callback);
	}

	@Override
	protected void onPause() {
		// checkFinish runs before the parent's onPause, so it sees the activity's state before the
		// parent pause logic runs.
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Setting";
	}

}
