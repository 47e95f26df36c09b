/*
 * Signs a user in to Twitter through OAuth, then posts tweets and follows an account for them.
 * authorize fetches a request token on a background task and opens a TwitterDialog on the UI
 * thread. The dialog hands the redirected callback URL to processToken, which extracts
 * oauth_verifier, trades it for an access token, checks it with verifyCredentials and persists
 * token, secret and user name under the application's DB keys. The constructor reloads that stored
 * pair, so a later instance starts already signed in. The twitter4j client is a static field
 * shared by every instance and is created only when that field is null.
 */
package com.dalviza.avalable.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;

public class TwitterServices {

	public interface TwitterCallback {
		public void onComplete(String response);

		public void onError(String response);

		public void noAuthentication();
	}

	/**
	 * Redirect target given to the provider when requesting a token; its twitterapp scheme is what
	 * getVerifier rewrites before parsing.
	 */
	public static final String CALLBACK_URL = "twitterapp://connect";

	private final String consumerKey;
	private final String secretKey;
	private final CommonsHttpOAuthConsumer httpOauthConsumer;
	private final OAuthProvider httpOauthprovider;

	public static Twitter twitter = null;

	private static String TAG = "TwitterServices";

	AvalableApplication APP;

	private AccessToken accessToken;

	private static final String TWITTER_REQUEST_URL = "https://api.twitter.com/oauth/request_token";
	private static final String TWITTER_ACCESS_TOKEN_URL = "https://api.twitter.com/oauth/access_token";
	private static final String TWITTER_AUTHORZE_URL = "https://api.twitter.com/oauth/authorize";

	private static final String TWEET_AUTH_KEY = "twitter_auth_key";
	private static final String TWEET_AUTH_SECRET_KEY = "twitter_auth_secret_key";
	private static final String TWEET_USER_NAME = "twitter_user_name";

	public TwitterServices(AvalableApplication context) {
		APP = context;
		// Reuses a client left by an earlier instance; a new one is made only after logout has set
		// the field to null.
		if (twitter == null) {
			twitter = new TwitterFactory().getInstance();
		}

		consumerKey = APP.getString(R.string.twitter_consumer_key);
		secretKey = APP.getString(R.string.twitter_consumer_secret);

		httpOauthConsumer = new CommonsHttpOAuthConsumer(consumerKey, secretKey);
		httpOauthprovider = new DefaultOAuthProvider(TWITTER_REQUEST_URL,
				TWITTER_ACCESS_TOKEN_URL, TWITTER_AUTHORZE_URL);

		// The persisted token is loaded first so that configureToken can attach it to the client;
		// with nothing stored, accessToken stays null and the client is left untouched.
		accessToken = getAccessToken();

		configureToken();

	}

	public void logout(Activity activity) {
		try {
			resetAccessToken();
			// createInstance has to run before CookieManager is used on older platforms; removing
			// session cookies drops the browser session left by the login page.
			CookieSyncManager.createInstance(activity);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeSessionCookie();
			if (twitter != null) {
				twitter.setOAuthAccessToken(null);
				twitter.shutdown();
				twitter = null;
			}
		} catch (Exception e) {

		}
	}

	private void configureToken() {
		if (accessToken != null) {
			try {
				// twitter4j throws IllegalStateException when a consumer is set twice on the same
				// client. The static client may already hold one from an earlier instance, so that
				// case is ignored and only the access token is replaced.
				twitter.setOAuthConsumer(consumerKey, secretKey);
			} catch (IllegalStateException ie) {
			}
			twitter.setOAuthAccessToken(accessToken);
		}
	}

	public boolean hasAccessToken() {
		// Reflects only whether a token is held locally; the callback overload checks it against
		// the server.
		return (accessToken == null) ? false : true;
	}

	public void hasAccessToken(final TwitterCallback callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// Any failure, network errors included, is treated as a lost login: the stored
					// token is cleared and noAuthentication is reported instead of onError.
					twitter.verifyCredentials();
					callback.onComplete("");
				} catch (Exception e) {
					resetAccessToken();
					callback.noAuthentication();
				}
			}
		};
		APP.runTask(run);
	}

	public void resetAccessToken() {
		// Stored keys are removed only while a token is held in memory, so a call with accessToken
		// already null leaves the database as it is.
		if (accessToken != null) {
			APP.removeDBKey(TWEET_AUTH_KEY);
			APP.removeDBKey(TWEET_AUTH_SECRET_KEY);
			APP.removeDBKey(TWEET_USER_NAME);
			accessToken = null;
		}
	}

	public void tweets(final String message,final File imagePath,final TwitterCallback callback) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				try {
					StatusUpdate status = new StatusUpdate(message);
					// A null or nonexistent file sends a text-only tweet.
					if (imagePath != null && imagePath.exists()) {
						status.setMedia(imagePath);
					}
					twitter.updateStatus(status);
					callback.onComplete("");
				} catch (TwitterException e) {
					Log.e(TAG, e);
					callback.onError(e.getErrorMessage());
				}
			}
		};
		APP.runTask(run);
	}

	public void followUS(final TwitterCallback callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// Follows the account whose name is kept in the twitter_username string
					// resource.
					twitter.createFriendship(APP
							.getString(R.string.twitter_username));
					callback.onComplete("");
				} catch (Exception e) {
					Log.e(TAG, e);
					callback.onError("");
				}
			}
		};
		APP.runTask(run);
	}

	public void authorize(final Activity activity,
			final TwitterCallback callback, final Dialog loadingDialog) {
		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					// retrieveRequestToken leaves the request token inside httpOauthConsumer and
					// returns the authorization page URL. processToken later needs that same
					// consumer still holding it, so both must run on this instance, in this order.
					String authUrl = httpOauthprovider.retrieveRequestToken(
							httpOauthConsumer, CALLBACK_URL);
					showLoginDialog(activity, authUrl, callback, loadingDialog);
				} catch (Exception e) {
					Log.e(TAG, e);
					callback.onError(e.getMessage());
				}
			}
		};
		APP.runTask(r);
	}

	public void processToken(String callbackUrl,final TwitterCallback callback) {
		// The verifier is parsed on the caller's thread before the task starts; only the token
		// exchange and verification run in the Runnable.
		final String verifier = getVerifier(callbackUrl);

		Runnable r = new Runnable() {

			@Override
			public void run() {
				try {
					httpOauthprovider.retrieveAccessToken(httpOauthConsumer,
							verifier);
					// After the exchange, the consumer holds the access token and secret in place
					// of the request token.
					accessToken = new AccessToken(httpOauthConsumer.getToken(),
							httpOauthConsumer.getTokenSecret());

					// Installs the new token on the shared client; without this, verifyCredentials
					// below would run with the old token or none.
					configureToken();

					User user = twitter.verifyCredentials();
					// Persisted only after verifyCredentials succeeds, so a failed check stores
					// nothing, although accessToken in memory is already set.
					APP.setDBString(TWEET_AUTH_KEY, accessToken.getToken());
					APP.setDBString(TWEET_AUTH_SECRET_KEY,
							accessToken.getTokenSecret());
					APP.setDBString(TWEET_USER_NAME, user.getName());

					callback.onComplete("");

				} catch (Exception e) {
					Log.e(TAG, e);
					callback.onError(e.getMessage());
				}

			}
		};
		APP.runTask(r);
	}

	private String getVerifier(String callbackUrl) {
		String verifier = "";
		try {
			// java.net.URL accepts only protocols it has a handler for, so the custom scheme is
			// swapped for http to avoid MalformedURLException.
			callbackUrl = callbackUrl.replace("twitterapp", "http");
			URL url = new URL(callbackUrl);
			String query = url.getQuery();
			String array[] = query.split("&");

			for (String parameter : array) {
				String v[] = parameter.split("=");
				// Name and value are URL-decoded separately, so an encoded value such as a%3Db
				// yields a=b.
				if (URLDecoder.decode(v[0]).equals("oauth_verifier")) {
					verifier = URLDecoder.decode(v[1]);
					break;
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		return verifier;
	}


	/**
	 * Runs on the UI thread because the dialog must be built and shown there. The wrapper listener
	 * passes the dialog's onComplete value, the callback URL, to processToken and maps both
	 * failure paths to one fixed error message.
	 */
	private void showLoginDialog(final Activity activity,final String url,final TwitterCallback callback,final Dialog loadingDialog) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				TwitterCallback listener = new TwitterCallback() {
					@Override
					public void onComplete(String value) {
						processToken(value, callback);
					}

					@Override
					public void onError(String value) {
						callback.onError("Failed opening authorization page");
					}

					@Override
					public void noAuthentication() {
						callback.onError("Failed opening authorization page");
					}
				};
				TwitterDialog dialog = new TwitterDialog(activity, url,listener, loadingDialog);
				dialog.show();
			}
		});
	}

	/**
	 * Returns a token only when Utils.empty reports the stored key and secret as not empty,
	 * otherwise null, which hasAccessToken() reads as signed out.
	 */
	public AccessToken getAccessToken() {
		String token = APP.getDBString(TWEET_AUTH_KEY);
		String secret = APP.getDBString(TWEET_AUTH_SECRET_KEY);

		if (!Utils.empty(token,secret)) {
			return new AccessToken(token, secret);
		}
		return null;
	}

}
