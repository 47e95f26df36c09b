/*
 * Base for the app's screens, giving each one analytics events, a reusable loading dialog, alert
 * helpers and shared back-key and lifecycle handling. onResume marks the application active; when
 * the stored new and current version strings differ, it calls clearStack and opens
 * ReleasedNewActivity. onPause marks the application inactive and drops the CHAT_ON flag that
 * onResume sets only for ChatActivity. checkFinish starts a Handler loop that polls the process
 * importance while the app stays inactive and finishes the activity after enough polls.
 */
package com.dalviza.avalable.ui.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.services.AvalableServices;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.ReleasedNewActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

import java.util.List;

public abstract class BaseActivity extends Activity {

	/**
	 * Message code for the finish-polling loop; only the Handler built in onCreate reacts to it.
	 */
	private static final int FINISH_APP = 90001;
	private AnimationDrawable animation;
	private Dialog dialog;

	private boolean readyToExit;

	/**
	 * Static, so a ready state reached by one activity's loop is seen by the loops of all other
	 * activities built on this class.
	 */
	private static boolean readyFinish = false;
	/**
	 * Number of polls made while inactive; kept per instance and reset whenever the app is found
	 * active.
	 */
	private int count;

	boolean readyToOffline = false;

	private Tracker tracker;

	private Handler handler;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// Created once per activity; getTracker rebuilds it only if it is null.
		tracker = analytics.newTracker(getString(R.string.ga_trackingId));

		// Reset on each creation, so a fresh screen never exits on its first back press.
		readyToExit = false;

		// Polls while the app is inactive and finishes the activity once its process is in the background
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case FINISH_APP:

					if (!APP().isActiveApp()) {
						if (readyFinish) {
							Log.i("TestApp2", "finish ok");
							finish();
						} else {
							// checkProcess returns true once the process is below visible
							// importance, which arms finishing on the next poll without waiting
							// for the count.
							readyFinish = checkProcess();

							// Checked again because the app may have become active meanwhile; in
							// that case the loop stops without reposting.
							if (!APP().isActiveApp()) {
								// Example: if checkProcess keeps returning false, the message that
								// arrives with count 21 sets readyFinish through count > 20, and
								// the next one finishes the activity, about 3000 + 22 × 2500 =
								// 58000 ms after checkFinish.
								if (!readyFinish)
									readyFinish = count > 20 ? true : false;
								else
									Log.i("TestApp2", "finish ready");

								handler.sendEmptyMessageDelayed(FINISH_APP,2500);
								count++;
							} else {
								readyFinish = false;
								count = 0;
							}
						}
					} else {
						readyFinish = false;
						count = 0;
					}
					break;
				}
			}
		};
	}

	protected void checkFinish() {
		// Each call posts its own message, and every handled message reposts while the app is
		// inactive, so repeated calls run parallel polling chains.
		handler.sendEmptyMessageDelayed(FINISH_APP, 3000);
	}

	private boolean checkProcess() {
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager
				.getRunningAppProcesses();

		String appPackage = getPackageName();
		Log.i("TestApp2", "====================");
		for (ActivityManager.RunningAppProcessInfo processInfo : procInfos) {
			if (processInfo.processName.equals(appPackage)) {
				Log.i("TestApp2", "IMPORTANCE_FOREGROUND = "
						+ processInfo.importance + ":"
						+ processInfo.processName);
				// Larger values mean less important. Returns false when this package is not listed.
				if (processInfo.importance > ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) {
					return true;
				}
				break;
			}
		}

		return false;
	}

	/**
	 * Posted to the UI thread so it can be called from background tasks; a screen without a
	 * contentView view is ignored.
	 */
	public void showMainContent() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View view = findViewById(R.id.contentView);
				if (view != null)
					view.setVisibility(View.VISIBLE);
			}
		});
	}

	public void dismissMainContent() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				View view = findViewById(R.id.contentView);
				if (view != null)
					view.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * Supplies the analytics category used by the one- and two-argument tracker overloads.
	 */
	protected abstract String trackerCategory();

	public Dialog showLoading() {
		return showLoading(null);
	}

	public Dialog showLoading(String msg) {
		try {

			// Built once and reused for the activity's life; the OnShowListener restarts the
			// animation on every show.
			if (dialog == null) {
				dialog = DialogBulder.create(this, R.layout.dialog_loading);
				ImageView loadingImg = (ImageView) dialog
						.findViewById(R.id.loadingImage);

				animation = (AnimationDrawable) loadingImg.getDrawable();
				animation.setOneShot(false);

				dialog.setOnShowListener(new DialogInterface.OnShowListener() {

					@Override
					public void onShow(DialogInterface dialog) {
						animation.start();
					}
				});
			}

			// Text is replaced only when msg is non-empty, so an earlier message stays visible on
			// later calls that pass none.
			if (!empty(msg)) {
				TextViewPlus message = (TextViewPlus) dialog
						.findViewById(R.id.message);
				message.setText(msg);
			}

			if (!dialog.isShowing()) {
				dialog.show();
			}

			return dialog;
		} catch (Exception ex) {
			// Any failure, such as a layout lacking loadingImage or message, is logged and null is
			// returned, so callers must allow for no dialog.
			Log.e("err", ex);
		}
		return null;
	}

	public void dismissLoading() {
		try {
			if (dialog != null && dialog.isShowing()) {
				animation.stop();
				dialog.dismiss();
			}
			// Runs even when no dialog was showing, so every dismissal also makes contentView
			// visible again, undoing dismissMainContent.
			showMainContent();
		} catch (Exception e) {

		}
	}

	public void onButtonClick(View v) {

	}

	protected AlertDialog alertTimeout() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to exit?").setCancelable(
				false);
		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		return builder.create();
	}

	protected AvalableApplication APP() {
		return (AvalableApplication) getApplication();
	}

	protected AvalableServices getServices() {
		return APP().getServices();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// APP().back decides first; when it returns true, the event is not handled here and
			// false is returned.
			if (!APP().back(this)) {
				if (readyToExit) {
					// 1000 * 60 * 30 is 1,800,000, thirty minutes in milliseconds.
					APP().clearOldCache(1000 * 60 * 30);
					finish();
				} else {
					String user_id = APP().getDBString("user_id");
					String token = APP().getDBString("token");

					// A signed-in user who presses back on any other screen is sent to
					// PublicTimelineActivity instead of leaving.
					if (!empty(user_id) && !empty(token)
							&& !(this instanceof PublicTimelineActivity)) {
						readyToExit = false;
						APP().nextNotBack(this,new Intent(this, PublicTimelineActivity.class));
					} else {
						// Example: the first back press on PublicTimelineActivity sets readyToExit
						// and returns true; the second takes the branch above, clears old cache
						// and finishes. On other screens without a login it stays false.
						readyToExit = (this instanceof PublicTimelineActivity || this instanceof WalkthroughActivity) ? true
								: false;
					}
				}
				return readyToExit;
			}
			break;
		default:
			return super.onKeyDown(keyCode, event);
		}

		return false;

	}

	protected void alert(String msg) {
		alert(null, msg);
	}

	protected void alert(String title, String msg) {
		alert(title, msg, null);
	}

	protected void systemErrorAlert(OnClickCallback callback) {
		alert(null, getString(R.string.WRONG_SERVER), callback);
	}

	protected void timeoutAlert(OnClickCallback callback) {
		alert(getString(R.string.fail), getString(R.string.connection_timeout),
				callback);
	}

	protected void alert(String msg, OnClickCallback callback) {
		alert(null, msg, callback);
	}

	protected void alert(String title, String msg,OnClickCallback callback) {
		dismissLoading();
		DialogBulder.alert(this, title, msg, callback);
	}

	protected boolean empty(String s) {
		return Utils.empty(s);
	}

	protected boolean empty(String... s) {
		return Utils.empty(s);
	}

	@Override
	protected void onPause() {
		Log.d("BaseActivity", "onPause  - " + getClass().getSimpleName());
		dismissLoading();

		// Clearing CHAT_ON here and setting it in onResume keeps it true only while a ChatActivity
		// is in front.
		APP().removeDBKey("CHAT_ON");
		APP().inActiveApp();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Marked active before anything else, so the finish loop of a backgrounded activity sees
		// the app as active and resets.
		APP().activeApp();
		// Any exception from here on is swallowed, so a failure silently skips the remaining
		// steps, including AppEventsLogger.activateApp.
		try {
			Log.d("BaseActivity", "onResume - " + getClass().getSimpleName());

			super.onResume();

			String newVersion = APP().getDBString("NEW_APP_VERSION");

			String appVersion = APP().getDBString("CURRENT_APP_VERSION");

			// Nothing changes when either version string is empty or both match; only a real
			// mismatch leads to ReleasedNewActivity.
			if (empty(newVersion, appVersion)
					|| newVersion.equals(appVersion)) {

				APP().setDBBoolean("CHAT_ON",
						this instanceof ChatActivity ? true : false);

			} else {
				Log.i("BaseActivity", "newVersion = " + newVersion);
				Log.i("BaseActivity", "appVersion = " + appVersion);

				 APP().clearStack();
				 APP().nextNotBack(this, new Intent(this, ReleasedNewActivity.class));
			}

			AppEventsLogger.activateApp(this);
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStart() {
		Log.d("BaseActivity", "onStart  - " + getClass().getSimpleName());
		// Every start, including a return from another screen, sends a ViewPage event under this
		// screen's trackerCategory.
		tracker("ViewPage");
		super.onStart();
	}

	protected void tracker(String action) {
		tracker(action, null);
	}

	protected void tracker(String action, String label) {
		tracker(trackerCategory(), action, label);
	}

	protected void tracker(String category, String action, String label) {
		if(tracker!=null){
		    tracker.send(new HitBuilders.EventBuilder()
		        .setCategory(category)
		        .setAction(action)
		        .setLabel(label)
		        .build());
		   // Set after send, so the screen name applies to hits sent afterwards, not to this
		   // event.
		   tracker.setScreenName(getClass().getSimpleName());
		}
	}

	protected void showToast(final String msg) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT)
						.show();
			}
		});
	}

	public Tracker getTracker() {
		// Rebuilds the tracker when it is null, the one case in which tracker() would otherwise
		// send nothing.
		if(tracker == null){
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(getString(R.string.ga_trackingId));
		}
		return tracker;
	}

}
