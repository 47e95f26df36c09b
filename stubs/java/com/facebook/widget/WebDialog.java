// Stand-in for the Facebook Android SDK 3.x WebDialog and its RequestsDialogBuilder: no web page
// is shown. show() completes on the main thread as the user's choice would: with the session
// open for the FacebookStandIn account, the request goes to the account's invite recipients
// ("request" and "to[0]", "to[1]", ... in the values, and recorded as an invite) or, with none,
// nothing is sent (empty values); otherwise it fails with a FacebookException.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

public class WebDialog {
	private final Session session;
	private final Bundle parameters;
	private final OnCompleteListener listener;

	WebDialog(Session session, Bundle parameters, OnCompleteListener listener) {
		this.session = session;
		this.parameters = parameters != null ? new Bundle(parameters) : new Bundle();
		this.listener = listener;
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener listener;

		/**
		 * The context is not kept, since no dialog window is made; the SDK's builder shows its
		 * dialog in that context.
		 */
		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, parameters, listener);
		}
	}

	public void show() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Bundle values = null;
				FacebookException error = null;
				try {
					values = FacebookStandIn.answerRequestsDialog(session, parameters);
				} catch (FacebookException e) {
					error = e;
				}
				if (listener != null) {
					listener.onComplete(values, error);
				}
			}
		});
	}
}
