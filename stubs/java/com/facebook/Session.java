// Stand-in for the Facebook Android SDK 3.x Session: the static active session, opening for read
// or publish, permissions, save/restore through a Bundle and the active-session broadcasts. There
// is no Facebook and no login screen here: an open ends on the main thread in OPENED for the
// FacebookStandIn account, or, with no account, in CLOSED_LOGIN_FAILED with a FacebookException,
// as when Facebook cannot be reached. Status callbacks hear only the outcome of an open.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

public class Session {
	public static final String ACTION_ACTIVE_SESSION_SET = "com.facebook.sdk.ACTIVE_SESSION_SET";
	public static final String ACTION_ACTIVE_SESSION_UNSET = "com.facebook.sdk.ACTIVE_SESSION_UNSET";
	private static final String SAVED_SESSION = "com.facebook.standin.Session";

	private static Session activeSession;

	private final Context context;
	private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
	private SessionState state = SessionState.CREATED;
	private String accessToken;
	private List<String> permissions = new ArrayList<String>();

	public Session(Context context) {
		Context app = context.getApplicationContext();
		this.context = app != null ? app : context;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
			return this;
		}
	}

	public static class NewPermissionsRequest {
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.permissions = new ArrayList<String>(permissions);
		}
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	/**
	 * Unlike the SDK, which closes the session it replaces, this stub leaves the old session in
	 * its state; it only sends the unset and set broadcasts.
	 */
	public static void setActiveSession(Session session) {
		Session old;
		synchronized (Session.class) {
			old = activeSession;
			if (old == session) {
				return;
			}
			activeSession = session;
		}
		if (old != null) {
			LocalBroadcastManager.getInstance(old.context).sendBroadcast(
					new Intent(ACTION_ACTIVE_SESSION_UNSET));
		}
		if (session != null) {
			LocalBroadcastManager.getInstance(session.context).sendBroadcast(
					new Intent(ACTION_ACTIVE_SESSION_SET));
		}
	}

	/** A new active session opened for read with login allowed; null when login is not allowed. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI,
			StatusCallback callback) {
		// The SDK, with login not allowed, still opens a session from a cached token; this stub
		// has no token cache and always returns null here.
		if (!allowLoginUI) {
			return null;
		}
		Session session = new Session(activity);
		setActiveSession(session);
		session.openForRead(new OpenRequest(activity).setCallback(callback));
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session == null || bundle == null) {
			return;
		}
		Bundle saved = new Bundle();
		synchronized (session) {
			saved.putString("state", session.state.name());
			saved.putString("token", session.accessToken);
			saved.putStringArrayList("permissions", new ArrayList<String>(session.permissions));
		}
		bundle.putBundle(SAVED_SESSION, saved);
	}

	/** The session saveSession put in the bundle, or null; tokenCache is not used here. */
	public static Session restoreSession(Context context, Object tokenCache,
			StatusCallback callback, Bundle bundle) {
		Bundle saved = bundle == null ? null : bundle.getBundle(SAVED_SESSION);
		if (saved == null) {
			return null;
		}
		Session session = new Session(context);
		SessionState state = SessionState.valueOf(saved.getString("state"));
		// An open that was under way when the state was saved is not resumed.
		session.state = state == SessionState.OPENING ? SessionState.CREATED : state;
		session.accessToken = saved.getString("token");
		session.permissions = saved.getStringArrayList("permissions");
		if (callback != null) {
			session.callbacks.add(callback);
		}
		return session;
	}

	public synchronized List<String> getPermissions() {
		return new ArrayList<String>(permissions);
	}

	public synchronized String getAccessToken() {
		return accessToken;
	}

	public synchronized SessionState getState() {
		return state;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	public synchronized boolean isClosed() {
		return state.isClosed();
	}

	public void openForRead(OpenRequest request) {
		open(request);
	}

	/**
	 * In this stub a publish open takes the same path as a read open, with no separate publish
	 * authorization as in the SDK.
	 */
	public void openForPublish(OpenRequest request) {
		open(request);
	}

	private void open(OpenRequest request) {
		final List<String> requested;
		synchronized (this) {
			if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
				throw new IllegalStateException("Session cannot be opened in state " + state);
			}
			if (request.callback != null && !callbacks.contains(request.callback)) {
				callbacks.add(request.callback);
			}
			requested = new ArrayList<String>(request.permissions);
			state = SessionState.OPENING;
		}
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				FacebookStandIn.Account account = FacebookStandIn.getAccount();
				Exception exception = null;
				SessionState outcome;
				synchronized (Session.this) {
					if (state != SessionState.OPENING) {
						return;
					}
					if (account == null) {
						state = SessionState.CLOSED_LOGIN_FAILED;
						exception = new FacebookException("Facebook cannot be reached");
					} else {
						state = SessionState.OPENED;
						accessToken = account.accessToken;
						permissions = requested;
					}
					outcome = state;
				}
				notifyCallbacks(outcome, exception);
			}
		});
	}

	private void notifyCallbacks(SessionState outcome, Exception exception) {
		List<StatusCallback> current;
		synchronized (this) {
			current = new ArrayList<StatusCallback>(callbacks);
		}
		for (StatusCallback callback : current) {
			callback.call(this, outcome, exception);
		}
	}

	/** The account's user grants the publish permissions asked for, on the main thread. */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (!isOpened()) {
			throw new IllegalStateException("Session is not open");
		}
		final List<String> asked = request.permissions;
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				FacebookStandIn.Account account = FacebookStandIn.getAccount();
				synchronized (Session.this) {
					if (account == null || !isOpened() || !account.accessToken.equals(accessToken)) {
						return;
					}
					for (String permission : asked) {
						if (!permissions.contains(permission)) {
							permissions.add(permission);
						}
					}
				}
			}
		});
	}

	/** No login screen is started here, so no activity result belongs to the session. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	/**
	 * In the SDK, closing reports CLOSED to the status callbacks; here no callback hears of it,
	 * and the session stays the active one.
	 */
	public synchronized void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		accessToken = null;
		permissions = new ArrayList<String>();
	}

	@Override
	public synchronized String toString() {
		return "{Session state:" + state + ", token:" + accessToken + ", permissions:"
				+ permissions + "}";
	}
}
