/*
 * Turns the outcome of a service call into user feedback. Subclasses handle success in onComplete,
 * while failure, server error and timeout each hide the bound activity's loading indicator and
 * show an OK alert. Passing closeApp true makes the OK button also clear the application's
 * activity stack and finish the activity. With a null activity no alert appears, and the response
 * code stays -1 until a caller sets it.
 */
package com.dalviza.avalable.services;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.callback.OnClickCallback;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;
import com.dalviza.avalable.view.DialogBulder;
import com.dalviza.avalable.view.TextViewPlus;

public abstract class ServicesCallback<RESULT> {
	private Activity activity;
	/**
	 * -1 means no code has been recorded yet; only setResponseCode changes it.
	 */
	private int responseCode = -1;

	public ServicesCallback(Activity activity) {
		this.activity = activity;
	}

	public abstract void onComplete(RESULT result);

	public void onFail(final String msg) {
		onFail(msg, false);
	}

	public void onFail(final String msg, boolean closeApp) {
		if (activity != null) {
			// A null or empty message falls back to the generic fail string. The title is null, so
			// the dialog shows only the message.
			alert(null,
					Utils.empty(msg) ? activity.getString(R.string.fail) : msg,
					getCallback(closeApp));
		}
	}

	public void onError() {
		onError(false);
	};

	public void onError(boolean closeApp) {
		if (activity != null) {
			alert(null,
					activity.getString(R.string.WRONG_SERVER), getCallback(closeApp));
		}
	};

	public void onTimeout() {
		onTimeout(false);
	}

	public void onTimeout(boolean closeApp) {
		if (activity != null) {
			alert(activity.getString(R.string.fail),
					activity.getString(R.string.connection_timeout),
					getCallback(closeApp));
		}
	}

	/**
	 * Hook for subclasses; does nothing by default.
	 */
	public void reLogin() {
		
	}
	
	private OnClickCallback getCallback(boolean closeApp) {
		// With closeApp false no callback is attached, so OK only dismisses the dialog.
		return (!closeApp) ? null : new OnClickCallback() {

			@Override
			public void onClick() {
				if (activity != null) {
					AvalableApplication APP = (AvalableApplication) activity
							.getApplication();
					APP.clearStack();
					activity.finish();
				}
			}
		};
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	private void alert(final String title, final String message,
			final OnClickCallback callback) {
		if (activity != null) {
			// This runs on the calling thread, so hiding the indicator is requested before the
			// dialog is posted to the UI thread.
			dismissLoading();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						final Dialog alert = DialogBulder.create(activity,
								R.layout.dialog_alert);
						// The title bar keeps its layout default unless a non-empty title is
						// passed, and only onTimeout passes one.
						if (!Utils.empty(title)) {
							alert.findViewById(R.id.titleLayout).setVisibility(
									View.VISIBLE);
							TextViewPlus titleText = (TextViewPlus) alert
									.findViewById(R.id.alertTitle);
							titleText.setText(title);
						}
						TextViewPlus messageText = (TextViewPlus) alert
								.findViewById(R.id.alertMessage);
						messageText.setText(message);

						Button ok = (Button) alert.findViewById(R.id.alertOK);
						ok.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The close-app action runs before the dialog is cancelled.
								if (callback != null) {
									callback.onClick();
								}
								alert.cancel();
							}
						});
						alert.show();
					} catch (Exception e) {
						Log.e("ServicesCallback", e);
					}
				}
			});
		}
	}

	private void dismissLoading() {
		// Only BaseActivity instances have a loading indicator to hide; other activities are left
		// as they are.
		if (activity != null && (activity instanceof BaseActivity)) {
			((BaseActivity) activity).dismissLoading();
		}
	}
	

}
