// The Facebook Android SDK 3.x stand-in's own control: there is no Facebook here. Until a test or a
// run gives it ONE account with setAccount, opening a Session fails as an unreachable service
// does. With an account, sessions open for it and graph requests answer from it alone (me,
// me/friends, me/albums; posts to me/photos and me/feed are recorded), and the requests dialog
// sends invites to the recipients the account names.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class FacebookStandIn {
	private static Account account;
	private static final List<Post> posts = new ArrayList<Post>();
	private static final List<Bundle> invites = new ArrayList<Bundle>();
	private static int appActivations;
	private static int lastId;

	private FacebookStandIn() {
	}

	/** The one signed-in Facebook user; replaces any earlier account. */
	public static synchronized Account setAccount(String id, String name, String email,
			String accessToken) {
		account = new Account(id, name, email, accessToken);
		return account;
	}

	public static synchronized Account getAccount() {
		return account;
	}

	/** Back to no account, no active session, nothing recorded. */
	public static void reset() {
		synchronized (FacebookStandIn.class) {
			account = null;
			posts.clear();
			invites.clear();
			appActivations = 0;
		}
		Session.setActiveSession(null);
	}

	/** What was posted through graph requests, oldest first. */
	public static synchronized List<Post> getPosts() {
		return new ArrayList<Post>(posts);
	}

	/** Each invite sent through the requests dialog: its parameters, "request" and "to[i]". */
	public static synchronized List<Bundle> getInvites() {
		return new ArrayList<Bundle>(invites);
	}

	/** How often AppEventsLogger.activateApp was called. */
	public static synchronized int getAppActivations() {
		return appActivations;
	}

	static synchronized void appActivated() {
		appActivations++;
	}

	/**
	 * What the requests dialog (WebDialog) answers: the values of an invite sent to the account's
	 * recipients, empty values when it names none; a FacebookException without an open session.
	 */
	public static synchronized Bundle answerRequestsDialog(Session session, Bundle parameters) {
		if (account == null || session == null || !session.isOpened()
				|| !account.accessToken.equals(session.getAccessToken())) {
			throw new FacebookException("Facebook cannot be reached");
		}
		Bundle values = new Bundle();
		List<String> recipients;
		synchronized (account) {
			recipients = new ArrayList<String>(account.inviteRecipients);
		}
		if (!recipients.isEmpty()) {
			values.putString("request", newId());
			for (int i = 0; i < recipients.size(); i++) {
				values.putString("to[" + i + "]", recipients.get(i));
			}
			Bundle invite = new Bundle(parameters);
			invite.putAll(values);
			invites.add(invite);
		}
		return values;
	}

	static synchronized String newId() {
		return String.valueOf(++lastId);
	}

	/** Facebook's callbacks arrive on the main thread, after the call that asked for them. */
	static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	static synchronized Post recordPost(Account poster, String graphPath, Bundle parameters) {
		Post post = new Post(poster.me().optString("id") + "_" + newId(), graphPath, parameters);
		posts.add(post);
		return post;
	}

	public static final class Post {
		public final String id;
		public final String graphPath;
		public final Bundle parameters;

		Post(String id, String graphPath, Bundle parameters) {
			this.id = id;
			this.graphPath = graphPath;
			this.parameters = parameters;
		}
	}

	public static final class Account {
		final JSONObject json = new JSONObject();
		final String accessToken;
		final JSONArray friends = new JSONArray();
		final JSONArray albums = new JSONArray();
		final List<String> inviteRecipients = new ArrayList<String>();

		Account(String id, String name, String email, String accessToken) {
			this.accessToken = accessToken;
			put("id", id);
			put("name", name);
			put("email", email);
		}

		/** Any other field of the user's "me" answer, e.g. birthday "12/31/1990" or gender. */
		public synchronized Account put(String field, Object value) {
			try {
				json.put(field, value);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		public synchronized Account addFriend(String id, String firstName, String lastName,
				String pictureUrl) {
			try {
				JSONObject friend = new JSONObject().put("id", id).put("first_name", firstName)
						.put("last_name", lastName).put("name", firstName + " " + lastName);
				if (pictureUrl != null) {
					friend.put("picture",
							new JSONObject().put("data", new JSONObject().put("url", pictureUrl)));
				}
				friends.put(friend);
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		/** An album under me/albums; type e.g. "profile" or "normal", privacy e.g. "everyone". */
		public synchronized Account addAlbum(String id, String name, String type, String privacy) {
			try {
				albums.put(new JSONObject().put("id", id).put("name", name).put("type", type)
						.put("privacy", privacy));
			} catch (JSONException e) {
				throw new IllegalArgumentException(e);
			}
			return this;
		}

		/** Whom the user picks in the next requests dialogs; none means the user sends nothing. */
		public synchronized Account inviteRecipients(String... ids) {
			inviteRecipients.clear();
			inviteRecipients.addAll(Arrays.asList(ids));
			return this;
		}

		synchronized JSONObject me() {
			try {
				return new JSONObject(json.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
