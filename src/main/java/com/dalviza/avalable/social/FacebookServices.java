/*
 * Implements the social network contract on the Facebook SDK's static active Session. Lifecycle
 * hooks create, restore, reopen and save that session, and authorize runs login. The data and
 * posting calls first check isLogedIn and report through the caller's callback, mostly from
 * asynchronous SDK requests. Photo downloads use a separate HTTP client inside a task given to the
 * application's runTask, and each image is written to a timestamp-named file in the app cache so
 * callers get local paths. onResume registers a local broadcast receiver that onPause unregisters,
 * so the two must be called in pairs.
 */
package com.dalviza.avalable.social;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookServices implements SocialNetworkInf {
	private static final String TAG = "FacebookService";
	public static final String ME = "ME";
	public static final String BIRTHDAY = "birthday";
	public static final String GENDER = "gender";
	public static final String EMAIL = "email";
	public static final String FACEBOOK_ID = "id";
	private static final String FACEBOOK_TOKEN = "FACEBOOK_TOKEN";
	private static final String FACEBOOK_EXPIRES_TIME = "FACEBOOK_EXPIRES_TIME";
	private AvalableApplication APP;
	private Context context;
	SharedPreferences sharedPreferences;
	private final BroadcastReceiver receiver;
	private final LocalBroadcastManager broadcastManager;
	/**
	 * publish_actions is the permission postWall needs before it will post; when it is missing,
	 * postWall requests it instead.
	 */
	private List<String> PERMISSIONS;
	private static final String PICTURE_PARAM = "picture";
	private static final String MY_PHOTOS = "me/photos";

	public FacebookServices(AvalableApplication app) {
		APP = app;
		this.context = APP.getApplicationContext();
		sharedPreferences = context.getSharedPreferences(
				APP.getString(R.string.APP_NAME), Context.MODE_PRIVATE);
		receiver = new ActiveSessionBroadcastReceiver();
		broadcastManager = LocalBroadcastManager.getInstance(context);

		PERMISSIONS = Arrays.asList("publish_actions");
	}

	@Override
	public void postWall(final Activity activity, String ownerName,
			String content, Bitmap photo, final Callback callback) {
		// When not logged in, the caller gets onReload rather than an error.
		if (!isLogedIn()) {
			callback.onReload();
		} else {
			try {
				Session session = Session.getActiveSession();
				List<String> permissions = session.getPermissions();
				// If publish_actions is missing, a publish-permission request is launched and
				// onReload fires at once without waiting for the grant, so nothing is posted on
				// this call.
				if (!isSubsetOf(PERMISSIONS, permissions)) {

					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(
							activity, PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
					callback.onReload();
				} else {
					Request.Callback rcallback = new Request.Callback() {
						public void onCompleted(Response response) {
							Log.d(TAG, "Post FB = " + response.toString());
							String postID = null;
							GraphObject graph = response.getGraphObject();
							if (graph != null) {
								JSONObject innerJSONObject = graph
										.getInnerJSONObject();
								try {
									postID = innerJSONObject.getString("id");
								} catch (Exception e) {
									Log.d(TAG, e);
								}
							}
							Log.d(TAG, "Post FB postID = " + postID);
							FacebookRequestError error = response.getError();
							// Success needs both a null request error and a non-empty id in the
							// returned object. A response without an id is reported as onReload.
							if (error == null && !Utils.empty(postID)) {
								callback.onCompleted();
							} else {
								callback.onReload();
							}
						}
					};

					Request request;
					// With a photo, the bitmap goes to me/photos as picture, with content as both
					// caption and description. Without a photo, content is posted as a plain
					// status update.
					if (photo != null) {
						Bundle parameters = new Bundle(3);
						parameters.putParcelable(PICTURE_PARAM, photo);
						parameters.putString("caption", content);
						parameters.putString("description", content);
						request = new Request(session, MY_PHOTOS, parameters,
								HttpMethod.POST, rcallback);
					} else {
						request = Request.newStatusUpdateRequest(session,
								content, rcallback);
					}
					request.executeAsync();
				}
			} catch (Exception e) {
				Log.e(TAG, e);
				callback.onError();
			}
		}
	}

	@Override
	public boolean isResult(int requestCode) {
		// Facebook login / reauthorize request codes
		return (64207 == requestCode || 64206 == requestCode);
	}

	@Override
	public void authorizeCallback(Activity activity, int requestCode,
			int resultCode, Intent data) {
		Log.i(TAG, "authorizeCallback : requestCode=" + requestCode
				+ ":resultCode=" + resultCode);
		Session session = Session.getActiveSession();
		// A session is created and made active when none exists, so the activity result always has
		// a session to go to.
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}
		session.onActivityResult(activity, requestCode, resultCode, data);
	}

	@Override
	public void getUserInfo(final LoginCallback callback) {
		if (isLogedIn()) {
			Session session = Session.getActiveSession();
			// The token is read now and handed to the callback together with the user.
			final String token = session.getAccessToken();
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback() {
						@Override
						public void onCompleted(GraphUser user, Response response) {
							// A null user reports onError. When not logged in, no callback fires
							// at all.
							if (user != null) {
								Log.i(TAG, "GraphUser = " + user);
								Log.i(TAG, "GraphUser = " + response);
								callback.onCompleted(user, token, response);
							} else {
								callback.onError();
							}
						}
					});
			Request.executeBatchAsync(request);
		}
	}

	@Override
	public void getPhotoAlbumsIdList(final GetPhotoAlbumsCallback callback) {
		if (isLogedIn()) {
			Session session = Session.getActiveSession();

			Request.Callback requestCallback = new Request.Callback() {
				public void onCompleted(Response response) {
					try {
						HttpURLConnection connection = response
								.getConnection();
						// The raw HTTP status is read from the connection, and anything other than
						// 200 reports onError.
						int responseCode = connection.getResponseCode();
						if (responseCode == 200) {
							JSONArray jsonArray = (JSONArray) response
									.getGraphObject().getProperty("data");
							String albumsId = null;
							for (int i = 0; i < jsonArray.length(); i++) {
								JSONObject json = jsonArray.getJSONObject(i);
								String privacy = json.getString("privacy");
								String type = json.getString("type");
								// Picks the first album that is public, or that is marked everyone
								// and is not the profile album. Example: [{type "profile", privacy
								// "everyone"}, {type "normal", privacy "everyone", id "7"}] yields
								// "7", while a profile album with privacy "public" would be chosen
								// at once.
								if (("profile".equals(type) == false && "everyone"
										.equals(privacy)) || "public".equals(privacy)) {
									albumsId = json.getString("id");
									break;
								}
							}
							// No matching album reports onError. Not being logged in reports
							// onFail instead.
							if (!Utils.empty(albumsId)) {
								callback.onCompleted(albumsId);
							} else {
								callback.onError();
							}
						} else {
							callback.onError();
						}
					} catch (Exception e) {
						Log.e(TAG, e);
						callback.onError();
					}
				}
			};
			Request request = Request.newGraphPathRequest(session,
					"me/albums", requestCallback);
			Request.executeBatchAsync(request);
		} else {
			callback.onFail();
		}
	}

	@Override
	public void getPhotoAlbumsList(final String facebookId,
			final String albumsId, final GetPhotoListCallback callback) {
		
		if (isLogedIn()) {
			final String profileURL = "https://graph.facebook.com/" + facebookId
					+ "/picture?width=500&height=500";
			// The limit comes from a string resource. It is parsed on the calling thread before
			// any task starts, and it caps both the request and the loop below.
			final int limit = Integer.parseInt(context.getString(R.string.facebook_albums_limit));
			final String albumsUrl = "https://graph.facebook.com/" + albumsId
					+ "/photos?limit=" + limit + "&access_token=" + getAccessToken();

			Runnable run = new Runnable() {
				@Override
				public void run() {
					try {
						// The profile picture is downloaded before the album list. If it throws,
						// the whole task reports onError.
						final String profilePath = getPhotoLocalPath(profileURL);
						HttpClient client = new DefaultHttpClient();
						HttpGet get = new HttpGet(albumsUrl);
						HttpResponse response = client.execute(get);
						final Set<String> photoList = new HashSet<String>();
						// A non-OK album response leaves the list empty, but onCompletedGetPhoto
						// is still called with the profile path.
						if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							String jsonAlbums = EntityUtils.toString(response.getEntity());
							JSONArray albums = new JSONObject(jsonAlbums)
									.getJSONArray("data");
							// Stops at the limit even if the server returns more entries.
							for (int i = 0; i < albums.length() && i < limit; i++) {
								String photoUrl = albums.getJSONObject(i).getString(
										"source");
								// getPhotoLocalPath returns null for a non-OK response, so the set
								// can hold a null entry. The set also merges duplicate paths.
								String photoPath = getPhotoLocalPath(photoUrl);
								photoList.add(photoPath);
							}
						}
						// This is called from inside the task passed to runTask, so it runs on
						// whatever thread runs that task.
						callback.onCompletedGetPhoto(profilePath, photoList);
					} catch (Exception e) {
						Log.e(TAG, e);
						callback.onError();
					}
				}
			};
			APP.runTask(run);
		} else {
			callback.onError();
		}
	}

	/**
	 * Fetches the URL with a fresh client. On a 200 response it streams the body in 16 KiB chunks
	 * into a new cache file named temp plus the current milliseconds and returns that file's path.
	 * Any other status returns null, and network or I/O exceptions propagate to the caller.
	 */
	private String getPhotoLocalPath(String photoUrl) throws Exception {
		Log.i(TAG, "getPhoto = " + photoUrl);
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(photoUrl);
		HttpResponse response = client.execute(get);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			InputStream in = response.getEntity().getContent();

			File cachePath = FileCache.getCachePath(context);
			File file = new File(cachePath, "temp" + System.currentTimeMillis());
			OutputStream os = new FileOutputStream(file);
			byte[] data = new byte[1024 * 16];
			int nRead = 0;
			while ((nRead = in.read(data, 0, data.length)) != -1) {
				os.write(data, 0, nRead);
			}
			os.flush();
			os.close();
			in.close();
			return file.getPath();
		} 
		return null;
	}

	@Override
	public boolean isLogedIn() {
		Session session = Session.getActiveSession();

		// A session counts as logged in only when it exists, is opened and is not closed.
		return (session != null && session.isOpened() && !session.isClosed());
	}

	@Override
	public void onCreate(Activity activity, Bundle savedInstanceState) {
		Session session = Session.getActiveSession();
		if (session == null) {
			// A session saved by onSaveInstanceState is restored first. If there is none, a new
			// unopened session is used.
			if (savedInstanceState != null) {
				session = Session.restoreSession(activity, null, null,
						savedInstanceState); 
			}
			if (session == null) {
				session = new Session(activity);
			}
			Session.setActiveSession(session);
		}
	}

	@Override
	public void onResume(Activity activity) {
		Session session = Session.getActiveSession();
		// CREATED_TOKEN_LOADED means a cached token was loaded but the session is not open. It is
		// reopened for publish with basic_info, and since the LoginCallback is null the outcome
		// only reaches the status callback's logging.
		if (session != null
				&& SessionState.CREATED_TOKEN_LOADED.equals(session.getState())) {
			Session.OpenRequest request = new Session.OpenRequest(activity);
			request.setCallback(new LoginSessionStatusCallback(null));
			request.setPermissions(Arrays.asList("basic_info"));
			session.openForPublish(request);
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(Session.ACTION_ACTIVE_SESSION_SET);
		filter.addAction(Session.ACTION_ACTIVE_SESSION_UNSET);
		// Registered on every resume, so a matching onPause must follow before the next onResume.
		broadcastManager.registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		broadcastManager.unregisterReceiver(receiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	private class ActiveSessionBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// facebook session set
			if (Session.ACTION_ACTIVE_SESSION_SET.equals(action)) {
				Session.getActiveSession();
			} else if (Session.ACTION_ACTIVE_SESSION_UNSET.equals(action)) {
				Session.getActiveSession();
			}
		}
	}

	@Override
	public String getAccessToken() {
		return isLogedIn() ? Session.getActiveSession().getAccessToken() : "";
	}

	@Override
	public void authorize(Activity activity, int permission,
			LoginCallback callback) {

		Session session = Session.getActiveSession();
		if (session == null) {
			session = new Session(activity);
			Session.setActiveSession(session);
		}

		try {

			Log.i(TAG, "session isOpened =" + session.isOpened()
					+ ", isClosed() = " + session.isClosed() + ", state="
					+ session.getState());

			LoginSessionStatusCallback statusCallback = new LoginSessionStatusCallback(
					callback);
			// An opened or closed session goes through openActiveSession with the login UI
			// allowed. A fresh session opens for read with the permissions listed in the
			// string-array resource whose id is permission.
			if (session.isOpened() || session.isClosed()) {
				Session.openActiveSession(activity,
						true,
						statusCallback);
			} else {
				Session.OpenRequest request = new Session.OpenRequest(activity);
				request.setCallback(statusCallback);
				request.setPermissions(Arrays.asList(context.getResources()
						.getStringArray(permission)));
				session.openForRead(request.setCallback(statusCallback));
			}
		} catch (Exception e) {
			callback.onError();
		}
	}

	/**
	 * Maps session state changes to a LoginCallback. The callback may be null, as from onResume,
	 * so every use checks it.
	 */
	private class LoginSessionStatusCallback implements Session.StatusCallback {
		LoginCallback callback;

		public LoginSessionStatusCallback(LoginCallback callback) {
			this.callback = callback;
		}

		@Override
		public void call(final Session session, SessionState state,
				Exception exception) {

			System.out.println("SessionState = " + state);
			System.out.println("SessionState name = " + state.name());

			// Checks run in this order: an exception gives onError, a failed login gives onCancel,
			// an opened session fetches the user, and any other state reported here gives onFail.
			if (exception != null) {
				if (callback != null) {
					callback.onError();
				}
				exception.printStackTrace();
			} else if (SessionState.CLOSED_LOGIN_FAILED == state) {
				if (callback != null) {
					callback.onCancel();
				}
			} else if (SessionState.OPENED == state) {
				// The token is read once the session is open and passed along with the fetched
				// user.
				final String token = session.getAccessToken();
				Request request = Request.newMeRequest(session,
						new Request.GraphUserCallback() {
							@Override
							public void onCompleted(GraphUser user,
									Response response) {
								Log.i(TAG, "FB User = " + user);
								Log.i(TAG, "GraphUser = " + response);
								if (callback != null) {
									if (user != null) {
										callback.onCompleted(user, token,
												response);
									} else {
										callback.onError();
									}
								}
							}
						});
				Request.executeBatchAsync(request);

			} else if (callback != null) {
				callback.onFail();
			}
		}
	}

	public void logout() {
		logout(null);
	}

	public void logout(Callback callback) {
		try {
			Session session = Session.getActiveSession();
			if (session != null) {
				// Clears the cached token and then unsets the active session, so isLogedIn returns
				// false afterwards. Exceptions are ignored, which also skips onCompleted.
				session.closeAndClearTokenInformation();
			}
			Session.setActiveSession(null);
			if (callback != null) {
				callback.onCompleted();
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void sendInvites(Activity activity, final List<String> oldInvitesId,
			final SendInviteCallback callback) {

		Bundle params = new Bundle();
		params.putString(
				"message",
				activity.getString(R.string.AVALABLE_FACEBOOK_POST));

		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(
				activity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							callback.onError();
						} else {
							// A missing request id reports onCancel.
							String requestId = values.getString("request");
							if (!Utils.empty(requestId)) {
								StringBuilder fbId = new StringBuilder();
								int i = 0;
								String id;
								while (true) {
									// Recipients come back as to[0], to[1] and so on. The loop
									// stops at the first missing or empty key.
									id = values.getString("to[" + i++ + "]");
									if (Utils.empty(id)) {
										break;
									} else {
										// Ids already in oldInvitesId are skipped, so only new
										// recipients are reported.
										if (!oldInvitesId.contains(id)) {
											fbId.append(",").append(id);
										}
									}
								}
								Log.i(TAG, "fbId = " + fbId);
								// The builder starts each id with a comma, and substring(1) drops
								// the first one. Example: to[0]="11" and to[1]="22" with
								// oldInvitesId ["11"] give ",22", then "22". A result of two
								// characters or fewer reports onCancel.
								if (fbId.length() > 2) {
									callback.onCompleted(fbId.substring(1));
								} else {
									callback.onCancel();
								}
							} else {
								callback.onCancel();
							}
						}
					}

				}).build();
		// onShow fires before the dialog is shown.
		callback.onShow();
		requestsDialog.show();
	}

	/**
	 * Returns true when every element of subset is in superset, so an empty subset gives true.
	 */
	private boolean isSubsetOf(Collection<String> subset,
			Collection<String> superset) {
		for (String string : subset) {
			Log.i(string, "permissions = " + superset.contains(string) + ":"
					+ string);
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public void getFriends(final GetFriendsCallback callback) {
		if (isLogedIn()) {
			Request friendRequest = Request.newMyFriendsRequest(
					Session.getActiveSession(),
					new Request.GraphUserListCallback() {
						@Override
						public void onCompleted(List<GraphUser> users, Response response) {
							// The user list is passed on without checking the response for an
							// error. onError is used only when not logged in.
							callback.onCompleted(users);
						}
					});

			Bundle params = new Bundle();
			// Limits each friend record to these fields.
			params.putString("fields", "id, first_name, last_name, picture");
			friendRequest.setParameters(params);

			friendRequest.executeAsync();
		} else {
			callback.onError();
		}

	}

	@Override
	public void getImageProfileUser(String facebookId, final GetImageProfile callback) {
		if (isLogedIn()) {
			final String profileURL = "https://graph.facebook.com/" + facebookId
					+ "/picture?width=500&height=500";

			Runnable run = new Runnable() {
				@Override
				public void run() {
					try {
						final String profilePath = getPhotoLocalPath(profileURL);
						// The path is null when the picture request does not return 200.
						callback.onCompleted(profilePath);
					} catch (Exception e) {
						Log.e(TAG, e);
						// A download exception reports onFail with an empty message, the same as
						// not being logged in.
						callback.onFail("");
					}
				}
			};
			APP.runTask(run);
		} else {
			callback.onFail("");
		}

	}
}
