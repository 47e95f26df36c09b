/*
 * Turns app actions such as sign-in, feeds, matches, friends, chat, notifications, coins and
 * stickers into HTTP calls through AvalableAPI, and converts the JSON replies into model objects
 * with JSONUtils. Each public request method builds a Runnable, passes it to APP.runTask and
 * returns at once. Inside the Runnable the reply body is taken from index RESPONSE_DATA of the API
 * result, parsed and tested with JSON.isSuccess, and the payload under respData becomes models
 * reported through the ServicesCallback's onComplete, onFail, onTimeout or onError. Several
 * lookups first try CacheDB and write a fetched body back, and write calls clear the matching
 * cache key so the next read refetches. Side results such as the coin balance, prices,
 * notification count and sticker data go into APP's key-value store, and the constructor fixes the
 * hosts and ports once.
 */
package com.dalviza.avalable.services;

import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.database.CacheDB;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.model.AchievementItem;
import com.dalviza.avalable.model.BlockedItem;
import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.model.CheckPresence;
import com.dalviza.avalable.model.CoinsItem;
import com.dalviza.avalable.model.FeaturedProfileItem;
import com.dalviza.avalable.model.FeedCommentItem;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.model.FeedLikeItem;
import com.dalviza.avalable.model.FriendItem;
import com.dalviza.avalable.model.MatchesItem;
import com.dalviza.avalable.model.MatchingAnswer;
import com.dalviza.avalable.model.MultipartParam;
import com.dalviza.avalable.model.NearbyItem;
import com.dalviza.avalable.model.NotificationItem;
import com.dalviza.avalable.model.OfflineDatesBanner;
import com.dalviza.avalable.model.PhotoItem;
import com.dalviza.avalable.model.QuestionsItem;
import com.dalviza.avalable.model.StickerCollectionItem;
import com.dalviza.avalable.model.StickerItem;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.model.Visitor;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AvalableServices {

	private static final String TAG = "AvalableServices";

	/**
	 * Shared map sent by every request that takes no arguments, and reused by getUserProfile when
	 * no id is given. Putting an entry into it would change all of those requests.
	 */
	Map<String, String> emptyParams = new HashMap<String, String>();
	/**
	 * These five fields are set once in the constructor. apiSlaveURL serves the feed, match,
	 * nearby and featured-profile lookups, and apiChatURL with apiChatPORT serves notification,
	 * chat and sticker-collection calls; everything else goes to apiURL.
	 */
	final String apiURL;
	final String apiSlaveURL;
	final int apiPORT;
	final String apiChatURL;
	final int apiChatPORT;

	/**
	 * Key of the payload inside the response envelope. Success branches read an object or an array
	 * from it, and a missing key throws JSONException, which the generic catch turns into onError.
	 */
	private static final String RESP_DATA = "respData";

	/**
	 * Taken from DBHelper in the constructor. Only cacheDB is used by the request methods below.
	 */
	DBHelper dbHelper;
	CacheDB cacheDB;

	/**
	 * Index into the String[] returned by API.get, API.post and API.multiPart. Only the element at
	 * index 1 is parsed as JSON.
	 */
	final int RESPONSE_DATA = 1;
	final String RESPONSE_SUCCESS = "2";

	private static final String KEY_MY_MATCHING_ANSWER = "myMatchingAnswer";
	private static final String KEY_MATCH_QUESTION = "matchQuestion";
	private static final String KEY_NEARBY = "nearby";
	/**
	 * The compare key is suffixed with the friend's user id in compareMatchingAnswer, so each
	 * friend gets a separate cache entry. KEY_MATCH_QUESTION and KEY_NEARBY are single global
	 * keys.
	 */
	private static final String KEY_COMPARE_MATCHING_ANSWER = "compareMatchingAnswer";

	private AvalableApplication APP;
	private AvalableAPI API;
	private JSONUtils JSON;
	/**
	 * signUp and updateProfile append this value as the user_locale part of their requests.
	 */
	String locale = "th";
	/**
	 * sendChat sets chatDate to the current time and formats it with this year, month, day pattern
	 * (four-digit year, two-digit month and day, comma separated) into current_local_date. Both
	 * objects are shared by every sendChat run.
	 */
	SimpleDateFormat chatDateFormat = new SimpleDateFormat("yyyy,MM,dd", Locale.getDefault());
	Date chatDate = new Date();
	/**
	 * Callback whose onComplete does nothing. It is built in the constructor with a null
	 * constructor argument.
	 */
	ServicesCallback<Void> EMPTY_CALLBACK;

	/**
	 * The order matters: APP must be stored first because every later step reads resources or the
	 * DB helper through it. Integer.valueOf throws NumberFormatException when the cache-time or
	 * port resource is not a plain integer, so a bad resource makes construction fail.
	 */
	public AvalableServices(AvalableApplication app) {
		APP = app;
		API = new AvalableAPI(APP);
		JSON = new JSONUtils();

		// Read from the cache_time_minute resource and handed to cacheDB.setCacheTime at the end
		// of the constructor.
		int cacheTime = Integer.valueOf(APP.getApplicationContext().getString(R.string.cache_time_minute));

		EMPTY_CALLBACK = new ServicesCallback<Void>(null) {

			@Override
			public void onComplete(Void data) {

			}
		};

		// Only the exact string "Y" selects the test host, port and chat host. In both branches
		// apiSlaveURL gets the same value as apiURL.
		if ("Y".equals(APP.getString(R.string.test_app))) {
			apiURL = APP.getString(R.string.api_test_url);
			apiSlaveURL = APP.getString(R.string.api_test_url);
			apiPORT = Integer.valueOf(APP.getString(R.string.api_test_port));
			apiChatURL = APP.getString(R.string.api_test_chat_url);
			apiChatPORT = Integer.valueOf(APP.getString(R.string.api_test_chat_port));
		} else {
			apiURL = APP.getString(R.string.api_url);
			apiSlaveURL = APP.getString(R.string.api_url);
			apiPORT = Integer.valueOf(APP.getString(R.string.api_port));
			// The production branch has no separate chat host, so chat and notification requests
			// use the same URL and port as the other calls.
			apiChatURL = APP.getString(R.string.api_url);
			apiChatPORT = Integer.valueOf(APP.getString(R.string.api_port));
		}

		dbHelper = DBHelper.getDBHelper(APP.getApplicationContext());
		cacheDB = dbHelper.cacheDB();

		// setCacheTime runs once here, before any request method can read or write the cache.
		cacheDB.setCacheTime(cacheTime);

	}

	/* ------------------------- User Service ----------------------------- */

	public void signUp(final List<MultipartParam> params, final ServicesCallback<UserProfile> callback) {
		// Appends user_locale and user_platform to the caller's list, so the list is changed and a
		// list passed twice carries the pair twice. On success the profile goes through
		// setUserprofile and the new user id is recorded in the check_update_profile preferences
		// before onComplete.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					params.add(new MultipartParam("user_locale", locale));
					params.add(new MultipartParam("user_platform", "2"));

					// A body that is not valid JSON throws JSONException at the next line; it is
					// caught by the generic catch and reported as onError, not onFail.
					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_sing_up, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						UserProfile userProfile = JSON.toUserProfile(json);

						setUserprofile(userProfile);

						String userId = json.getString("user_id");

						// Sign-up writes the id under user_id and also a false flag keyed by the
						// id itself. signIn writes only user_id, so an existing flag for that id
						// is left as it is.
						SharedPreferences prefs = APP.getSharedPreferences("check_update_profile", 0);

						SharedPreferences.Editor mEditor = prefs.edit();
						mEditor.putString("user_id", userId);
						mEditor.putBoolean(userId, false);
						// commit writes synchronously, so the preference is already stored when
						// onComplete runs on the next line.
						mEditor.commit();

						callback.onComplete(userProfile);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Same flow as signUp but as a GET with the caller's map, which gains user_locale and
	 * user_platform entries. On success the profile is installed via setUserprofile and user_id is
	 * stored in check_update_profile; failures are split by the server code below.
	 */
	public void signIn(final Map<String, String> params, final ServicesCallback<UserProfile> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					params.put("user_locale", locale);
					params.put("user_platform", "2");

					String jsonString = API.get(apiURL, apiPORT, R.string.api_sing_in, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);

						UserProfile userProfile = JSON.toUserProfile(json);

						setUserprofile(userProfile);

						String userId = json.getString("user_id");

						SharedPreferences prefs = APP.getSharedPreferences("check_update_profile", 0);

						SharedPreferences.Editor mEditor = prefs.edit();
						mEditor.putString("user_id", userId);
						mEditor.commit();

						callback.onComplete(userProfile);
					} else {
						// code stays "" when respInfo or its code field is missing. In that case
						// onError is called inside the catch, and execution then continues to the
						// onFail call below with the server error message.
						String code = "";

						try {
							JSONObject respInfo = json.getJSONObject("respInfo");
							code = respInfo.getString("code");
						} catch (Exception e2) {
							callback.onError();
						}

						// The code "103" is passed to onFail as the bare code string rather than a
						// message, so the caller can branch on it. Any other code produces the
						// server's error message.
						if (code.equals("103")) {
							callback.onFail(code);
						} else {
							callback.onFail(JSON.getErrorMessage(json));
						}
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Fetches the banner with no parameters and builds it with the offline_dates_banner_url
	 * resource as an extra argument to toOfflineDatesBanner. The image and link URLs are then
	 * persisted by setOfflineDatesBanner before the banner is reported.
	 */
	public void getOfflineDatesBanner(final ServicesCallback<OfflineDatesBanner> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {

				try {
					String jsonString = API.get(apiURL, apiPORT, R.string.api_get_offline, emptyParams)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);

						OfflineDatesBanner offlineDatesBanner = JSON.toOfflineDatesBanner(json, APP.getString(R.string.offline_dates_banner_url));

						setOfflineDatesBanner(offlineDatesBanner);

						callback.onComplete(offlineDatesBanner);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * POSTs the new password in a fresh map. On success the callback receives the message string
	 * from respData, read through JSON.getString.
	 */
	public void changePassword(final String newPassword, final ServicesCallback<String> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_password", newPassword);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_change_password, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						callback.onComplete(JSON.getString(json, "message"));
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Unlike signIn, the success path hands the whole response, not respData, to toCheckPresence.
	 * Failure handling mirrors signIn: code "103" reaches onFail as the bare code, and a missing
	 * respInfo gives onError followed by onFail.
	 */
	public void checkBeforeSignUp(final Map<String, String> params, final ServicesCallback<CheckPresence> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.get(apiURL, apiPORT, R.string.api_check_sign_up, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(JSON.toCheckPresence(json));
					} else {
						String code = "";

						try {
							JSONObject respInfo = json.getJSONObject("respInfo");
							code = respInfo.getString("code");
						} catch (Exception e) {
							callback.onError();
						}

						if (code.equals("103")) {
							callback.onFail(code);
						} else {
							callback.onFail(JSON.getErrorMessage(json));
						}
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Returns the parsed profile only. Unlike signIn and updateProfile it does not call
	 * setUserprofile, so APP's current profile and the notification flags stay unchanged.
	 */
	public void getUserProfile(final String userId, final ServicesCallback<UserProfile> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params;

					// A null or empty id, as judged by Utils.empty, sends the shared emptyParams
					// map with no user_id. Any other id gets its own map with user_id set.
					if (!Utils.empty(userId)) {
						params = new HashMap<String, String>();
						params.put("user_id", userId);
					} else {
						params = emptyParams;
					}

					String jsonString = API.get(apiURL, apiPORT, R.string.api_user_profile, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						callback.onComplete(JSON.toUserProfile(json));
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Copies the four notification flags into APP's DB editor and commits them, then installs the
	 * profile as APP's current profile and resets the API token. Every exception is swallowed, so
	 * a failure here does not stop signUp, signIn or updateProfile from calling onComplete.
	 */
	private void setUserprofile(UserProfile user) {
		try {
			Editor db = APP.getDBEditor();
			db.putBoolean("notification_friend_request", user.isNotificationFriendRequest());
			db.putBoolean("notification_comment_post", user.isNotificationCommentPost());
			db.putBoolean("notification_like_post", user.isNotificationLikePost());
			db.putBoolean("notification_chat_message", user.isNotificationChatMessage());
			db.commit();

			APP.setMyProfile(user);
			// resetToken runs after setMyProfile, so the API token is reset only once the new
			// profile is in place.
			resetToken();

		} catch (Exception e) {

		}
	}

	/**
	 * Stores the banner's image and link URLs under fixed DB keys. A null banner or a failing
	 * commit is silently ignored.
	 */
	private void setOfflineDatesBanner(OfflineDatesBanner banner) {
		try {
			Editor db = APP.getDBEditor();
			db.putString("OFFLINE_DATES_BANNER_IMAGE_URL", banner.getOfflineBanner());
			db.putString("OFFLINE_DATES_BANNER_LINK_URL", banner.getOfflineLink());
			db.commit();
		} catch (Exception e) {

		}
	}

	/**
	 * Runs synchronously on the caller's thread. It returns true only after the JSON_MY_PROFILE
	 * string was non-empty, parsed and installed with setMyProfile; an empty string or a parse
	 * error returns false, and the error is logged.
	 */
	public boolean loadMyProfileFromDB() {
		boolean result = false;
		try {
			String jsonUser = APP.getDBString("JSON_MY_PROFILE");
			if (!Utils.empty(jsonUser)) {
				UserProfile user = JSON.toUserProfile(new JSONObject(jsonUser));
				APP.setMyProfile(user);
				result = true;
			}
		} catch (Exception e) {
			Log.d(TAG, e);
		}
		return result;
	}

	/* ------------------------- Compare Matching Service ----------------------------- */
	public void compareMatchingAnswer(final String friendUserId, final ServicesCallback<List<MatchingAnswer>> callback) {
		// Cache-first lookup keyed per friend. A cached body skips the network and is parsed again
		// on every call; otherwise the comparison endpoint is queried with the friend's user_id.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Set to true only when the body came from the network, so a cached body is never
				// written back.
				boolean isUpdate = false;
				try {
					String key = KEY_COMPARE_MATCHING_ANSWER + friendUserId;
					String jsonString = cacheDB.getCacheValue(key);
					if (Utils.empty(jsonString)) {
						Map<String, String> params = new HashMap<String, String>();
						params.put("user_id", friendUserId);

						jsonString = API.get(apiURL, apiPORT, R.string.api_compare_match_question_answer, params)[RESPONSE_DATA];
						isUpdate = true;
					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray jsonArray = json.getJSONArray(RESP_DATA);
						List<MatchingAnswer> list = new ArrayList<MatchingAnswer>();
						for (int i = 0; i < jsonArray.length(); i++) {
							json = jsonArray.getJSONObject(i);
							list.add(JSON.toMatchingAnswer(json));
						}

						// Only a successful, freshly fetched body that produced at least one
						// answer is cached. An empty list is not stored, so the next call asks the
						// server again.
						if (isUpdate && !list.isEmpty()) {
							cacheDB.setCache(key, jsonString);
						}

						callback.onComplete(list);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Feed Service ----------------------------- */

	public void publicTimeline(final Map<String, String> params, final ServicesCallback<Object[]> callback) {
		// Splits the feed array by isFeaturedPost into two lists, keeping server order inside
		// each. The callback receives Object[]{featuredList, feedList} and must cast both
		// elements; for example, items [F, n1, F2, n2] give {[F, F2], [n1, n2]}.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_feeds, params)[RESPONSE_DATA];

					JSONObject jsonObject = new JSONObject(jsonString);

					if (JSON.isSuccess(jsonObject)) {
						JSONArray feedArray = jsonObject.getJSONArray(RESP_DATA);

						List<FeedItem> featuredList = new ArrayList<FeedItem>();
						List<FeedItem> feedList = new ArrayList<FeedItem>();

						for (int i = 0; i < feedArray.length(); i++) {
							JSONObject json = feedArray.getJSONObject(i);

							FeedItem feed = JSON.toFeedItem(json);

							if (feed.isFeaturedPost()) {
								featuredList.add(feed);
							} else {
								feedList.add(feed);
							}
						}

						callback.onComplete(new Object[] { featuredList, feedList });
					} else {
						callback.onFail(JSON.getErrorMessage(jsonObject));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Returns every item from the slave host without splitting featured posts. An unsuccessful
	 * response is reported as onComplete with an empty list, not as onFail.
	 */
	public void userTimeline(final Map<String, String> params, final ServicesCallback<List<FeedItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					String jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_feeds, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					List<FeedItem> feedList = new ArrayList<FeedItem>();

					if (JSON.isSuccess(json)) {
						JSONArray feedArray = json.getJSONArray(RESP_DATA);

						for (int i = 0; i < feedArray.length(); i++) {
							json = feedArray.getJSONObject(i);

							FeedItem feed = JSON.toFeedItem(json);

							feedList.add(feed);
						}
					}

					callback.onComplete(feedList);
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Only the outcome matters: on success the top-level response, not respData, is handed to
	 * updateCoin and the callback receives true.
	 */
	public void checkCoinFeaturedPost(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.post(apiURL, apiPORT, R.string.api_check_coin_featured_post, emptyParams)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						updateCoin(json);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * updateCoin reads the coin field from the top-level response before stepping into respData.
	 * The callback receives respData.feed serialized back to a JSON string, and a missing feed
	 * object throws and becomes onError.
	 */
	public void createFeed(final List<MultipartParam> params, final ServicesCallback<String> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_post_feed, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					if (JSON.isSuccess(json)) {
						updateCoin(json);
						json = json.getJSONObject(RESP_DATA);
						callback.onComplete(json.getJSONObject("feed").toString());
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * The same api_feeds endpoint serves reads (id), updates (update_id) and deletes (delete_id);
	 * this call appends the feed id as an update_id part to the caller's list, which changes that
	 * list.
	 */
	public void updateFeed(final String feedId, final List<MultipartParam> params, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					params.add(new MultipartParam("update_id", feedId));

					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_feeds, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Sends delete_id as a POST to api_feeds; on success the callback receives true.
	 */
	public void deleteFeed(final String feedId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("delete_id", feedId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_feeds, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * POSTs img_id to the delete-image endpoint; the callback receives true on success or the
	 * server error message on failure.
	 */
	public void deleteUserImage(final String photoId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("img_id", photoId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_del_user_images, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * There is no separate timeout clause here, so a TimeoutException reaches the generic catch
	 * and is reported as onError. An unsuccessful response calls onFail with an empty message
	 * instead of the server text.
	 */
	public void addMyUserImage(final List<MultipartParam> params, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_add_user_images, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail("");
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * An unsuccessful response yields onComplete with an empty list. Photos keep the server's
	 * order.
	 */
	public void getUserImage(final String userId, final ServicesCallback<List<PhotoItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", userId);
					String jsonString = API.get(apiURL, apiPORT, R.string.api_get_user_images, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					List<PhotoItem> list = new ArrayList<PhotoItem>();
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							PhotoItem item = JSON.toPhotoItem(json);
							list.add(item);
						}
					}
					callback.onComplete(list);

				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/**
	 * On success updateCoin reads respData, and the Boolean passed on is JSON.isSuccess applied to
	 * respData itself rather than to the outer response. On failure the message may carry a date
	 * placeholder and the respInfo code, which are handled below.
	 */
	public void useFeaturedProfile(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_platform", "2");

					String jsonString = API.post(apiURL, apiPORT, R.string.api_use_featured_profile, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						updateCoin(json);
						callback.onComplete(JSON.isSuccess(json));
					} else {
						String errors = JSON.getErrorMessage(json);
						if (!Utils.empty(errors)) {
							JSONObject jsonRespData = json.getJSONObject(RESP_DATA);
							Date time = JSON.getDate(jsonRespData, "timestamp_expire");
							
							// Replaces the placeholder with the formatted timestamp_expire.
							// Example: errors "Active until **date." has the placeholder at index
							// 13, giving substring(0,13), then a space, then the date, then
							// substring(19) ".". A placeholder at index 0 is not replaced, because
							// the test is > 0.
							if (time != null && errors.indexOf("**date") > 0) {
								SimpleDateFormat sdf = new SimpleDateFormat(APP.getString(R.string.date_format), Locale.getDefault());
								errors = errors.substring(0, errors.indexOf("**date")) + " " + sdf.format(time) + errors.substring(errors.indexOf("**date") + 6);
							}
							// respInfo.code becomes the callback's response code before onFail
							// runs, but only when the error message is non-empty. A failure reply
							// without respData throws at getJSONObject above and becomes onError.
							json = json.getJSONObject("respInfo");
							int redirect = JSON.getInt(json, "code");
							callback.setResponseCode(redirect);
						}
						callback.onFail(errors);
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/**
	 * Lists the comments of one feed. There is no timeout clause, so timeouts become onError, and
	 * an unsuccessful response yields an empty list through onComplete.
	 */
	public void getFeedComment(final String feedId, final ServicesCallback<List<FeedCommentItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feed_id", feedId);

					String jsonString = API.get(apiURL, apiPORT, R.string.api_get_comment, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					List<FeedCommentItem> list = new ArrayList<FeedCommentItem>();
					if (JSON.isSuccess(json)) {
						JSONArray jsonArray = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < jsonArray.length(); i++) {
							json = jsonArray.getJSONObject(i);
							list.add(JSON.toFeedCommentItem(json));
						}
					}

					callback.onComplete(list);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Fetches one feed by id from the slave host. A success reply without a feed key yields the
	 * FEED_NOT_FOUND string resource through onFail; comment_list is optional, and when it is
	 * absent the item gets an empty list.
	 */
	public void getFeed(final String feedId, final ServicesCallback<FeedItem> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("id", feedId);

					String jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_feeds, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						if (json.has("feed")) {
							FeedItem item = JSON.toFeedItem(json.getJSONObject("feed"));
							List<FeedCommentItem> list = new ArrayList<FeedCommentItem>();
							if (json.has("comment_list")) {
								JSONArray jsonArray = json.getJSONArray("comment_list");
								for (int i = 0; i < jsonArray.length(); i++) {
									// Reusing json here is harmless because the FeedItem was
									// already built from the feed object before the loop.
									json = jsonArray.getJSONObject(i);
									list.add(JSON.toFeedCommentItem(json));
								}
							}
							item.setCommentList(list);
							callback.onComplete(item);
						} else {
							callback.onFail(APP.getString(R.string.FEED_NOT_FOUND));
						}
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}


				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * On success the callback receives the whole comment list from respData, not just the new
	 * comment. Failure uses fixed English text instead of the server message.
	 */
	public void createFeedComment(final Map<String, String> params, final ServicesCallback<List<FeedCommentItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.post(apiURL, apiPORT, R.string.api_comment, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						List<FeedCommentItem> list = new ArrayList<FeedCommentItem>();
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							FeedCommentItem comment = JSON.toFeedCommentItem(json);
							list.add(comment);
						}
						callback.onComplete(list);
					} else {
						callback.onFail("Fail to create comment");
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Puts update_id into the caller's map, so that map is changed, and POSTs it to the comment
	 * endpoint.
	 */
	public void updateFeedComment(final String commentId, final Map<String, String> params, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					params.put("update_id", commentId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_comment, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Sends both the feed id and the comment id as delete_id to the comment endpoint.
	 */
	public void deleteFeedComment(final String feedId, final String commentId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feed_id", feedId);
					params.put("delete_id", commentId);
					String jsonString = API.post(apiURL, apiPORT, R.string.api_comment, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Likes come from a GET on the like endpoint, while likeFeed POSTs to the same endpoint. An
	 * unsuccessful reply or a timeout gives an empty list or onError respectively.
	 */
	public void getLikeFeed(final String feedId, final ServicesCallback<List<FeedLikeItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feed_id", feedId);
					String jsonString = API.get(apiURL, apiPORT, R.string.api_like, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					List<FeedLikeItem> list = new ArrayList<FeedLikeItem>();
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);

							FeedLikeItem item = JSON.toLikeItem(json);
							list.add(item);
						}
					}
					callback.onComplete(list);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * POSTs feed_id to the like endpoint and reports true or the server message.
	 */
	public void likeFeed(final String feedId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feed_id", feedId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_like, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}

				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Match Service ----------------------------- */

	public void matches(final int page, final ServicesCallback<SparseArray<List<MatchesItem>>> callback) {
		// Requests one page of matches; updateCoin runs on respData before the lists are built.
		// The SparseArray is filled in the fixed order all, age1, age2, age3, each present
		// non-null array taking the next free index.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("matches_page", "" + page);

					String jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_matches, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);

						updateCoin(json);

						SparseArray<List<MatchesItem>> res = new SparseArray<List<MatchesItem>>();

						getMatchesList(json, "all", res);
						getMatchesList(json, "age1", res);
						getMatchesList(json, "age2", res);
						getMatchesList(json, "age3", res);

						callback.onComplete(res);

					} else {

						// redirect_flag is read from the top-level response and set on the
						// callback before onFail, so it is available inside onFail.
						int redirect = JSON.getInt(json, "redirect_flag");
						callback.setResponseCode(redirect);
						callback.onFail(JSON.getErrorMessage(json));
					}

				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}

			// Appends at index res.size(), so indices stay dense but shift when a key is missing:
			// if age1 is absent or null, age2 lands at index 1 and age3 at index 2 instead of 2
			// and 3.
			private void getMatchesList(JSONObject jsonObject, String key, SparseArray<List<MatchesItem>> res) throws JSONException {
				if (jsonObject.has(key)) {
					Log.i("TestApp", key + ":" + jsonObject.getString(key));
					if (!jsonObject.isNull(key)) {
						JSONArray array = jsonObject.getJSONArray(key);
						List<MatchesItem> list = new ArrayList<MatchesItem>();

						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							MatchesItem item = JSON.toMatchesItem(json);

							list.add(item);
						}

						res.put(res.size(), list);
					}
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Profile Service ----------------------------- */

	public void updateProfile(final List<MultipartParam> params, final ServicesCallback<UserProfile> callback) {
		// Same flow as signUp against the profile endpoint: the caller's list gains locale and
		// platform parts, and success runs setUserprofile. Unlike signUp it does not touch the
		// check_update_profile preferences.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					params.add(new MultipartParam("user_locale", locale));
					params.add(new MultipartParam("user_platform", "2"));

					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_user_profile, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						UserProfile userProfile = JSON.toUserProfile(json);

						setUserprofile(userProfile);

						callback.onComplete(userProfile);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void matchQuestion(final ServicesCallback<List<QuestionsItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				boolean isUpdate = false;
				try {
					// Both the cache read and the cache write pass 60 as the second argument.
					// saveMatchQuestion clears this key, so answers saved there force a refetch on
					// the next call.
					String jsonString = cacheDB.getCacheValue(KEY_MATCH_QUESTION, 60);
					if (Utils.empty(jsonString)) {

						jsonString = API.get(apiURL, apiPORT, R.string.api_match_question, emptyParams)[RESPONSE_DATA];

						isUpdate = true;
					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						List<QuestionsItem> list = new ArrayList<QuestionsItem>();
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							QuestionsItem item = JSON.toQuestionsItem(json);
							list.add(item);
						}

						if (isUpdate && !list.isEmpty()) {
							cacheDB.setCache(KEY_MATCH_QUESTION, jsonString, 60);
						}

						callback.onComplete(list);
					} else {
						// An unsuccessful response is reported as onError, not onFail, so no
						// server message reaches the caller.
						callback.onError();
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void saveMatchQuestion(final String answers, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("answers", answers);
					String jsonString = API.post(apiURL, apiPORT, R.string.api_save_match_answers, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						// The cached question list is dropped only after the server accepted the
						// answers; a failure leaves it in place.
						cacheDB.clearCache(KEY_MATCH_QUESTION);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Nearby Service ----------------------------- */

	public void nearby(final Map<String, String> params, final ServicesCallback<List<NearbyItem>> callback) {
		// Cache-first lookup with 2 as the lifetime argument. The key does not include params, so
		// within the cached window a call with different params receives the previously cached
		// list.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				boolean isUpdate = false;
				try {

					String jsonString = cacheDB.getCacheValue(KEY_NEARBY, 2);
					if (Utils.empty(jsonString)) {
						jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_nearby, params)[RESPONSE_DATA];
						isUpdate = true;
					}

					JSONObject jsonObject = new JSONObject(jsonString);
					if (JSON.isSuccess(jsonObject)) {
						JSONArray array = jsonObject.getJSONArray(RESP_DATA);
						List<NearbyItem> list = new ArrayList<NearbyItem>();
						for (int i = 0; i < array.length(); i++) {
							JSONObject json = array.getJSONObject(i);
							NearbyItem item = JSON.toNearbyItem(json);
							list.add(item);
						}

						if (isUpdate && !list.isEmpty()) {
							cacheDB.setCache(KEY_NEARBY, jsonString, 2);
						}
						callback.onComplete(list);
					} else {
						// An unsuccessful response reaches onFail with an empty message.
						callback.onFail("");
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	private static final String KEY_MY_VISITORS = "KEY_MY_VISITORS";

	public void getVisitors(final ServicesCallback<List<Visitor>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Always ends in onComplete, even after an exception, with whatever visitors were
				// parsed before the failure (possibly none). No onFail, onTimeout or onError is
				// ever sent.
				List<Visitor> visitors = new ArrayList<Visitor>();
				try {

					// jsonString starts empty, so the server is queried on every call; a non-empty
					// result is stored under KEY_MY_VISITORS.
					String jsonString = "";
					if (Utils.empty(jsonString)) {
						jsonString = API.get(apiURL, apiPORT, R.string.api_visitors, emptyParams)[RESPONSE_DATA];
					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							Visitor item = JSON.toVisitor(json);
							visitors.add(item);
						}
					}

					if (!visitors.isEmpty()) {
						cacheDB.setCache(KEY_MY_VISITORS, jsonString);
					}
				} catch (Exception e) {
					Log.d(TAG, e);
				}
				callback.onComplete(visitors);
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- My Friend Service ----------------------------- */
	private static final String KEY_MY_FRIENDS = "KEY_MY_FRIENDS";
	private static final String KEY_MY_FAVORITES_FRIENDS = "KEY_MY_FAVORITES_FRIENDS";

	/**
	 * Two independent cache-or-network phases, each in its own try, so a failure in one leaves
	 * that list empty but the other still loads. The callback always receives the array
	 * {favorites, friends} in that order.
	 */
	public void loadMyFriends(final ServicesCallback<List<FriendItem>[]> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				List<FriendItem> myFriendList = new ArrayList<FriendItem>();
				List<FriendItem> myFavorite = new ArrayList<FriendItem>();

				try {
					String jsonString = cacheDB.getCacheValue(KEY_MY_FRIENDS, 5);
					if (Utils.empty(jsonString)) {
						jsonString = API.get(apiURL, apiPORT, R.string.api_my_friend, emptyParams)[RESPONSE_DATA];
					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							FriendItem item = JSON.toFriendItem(json);
							myFriendList.add(item);
						}
					}

					// Any non-empty friend list is written back, including one parsed from the
					// cache, which rewrites the same body.
					if (!myFriendList.isEmpty()) {
						cacheDB.setCache(KEY_MY_FRIENDS, jsonString);
					}
				} catch (Exception e) {
					Log.d(TAG, e);
				}

				try {
					String jsonString = cacheDB.getCacheValue(KEY_MY_FAVORITES_FRIENDS, 5);
					if (Utils.empty(jsonString)) {

						jsonString = API.get(apiURL, apiPORT, R.string.api_my_follow, emptyParams)[RESPONSE_DATA];

					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							FriendItem item = JSON.toFriendItem(json);
							myFavorite.add(item);
						}
					}

					// The favorites body is stored whenever execution reaches this line, without
					// the non-empty check used for friends above.
					cacheDB.setCache(KEY_MY_FAVORITES_FRIENDS, jsonString);
				} catch (Exception e) {
					Log.d(TAG, e);
				}

				callback.onComplete(new List[] { myFavorite, myFriendList });
			}

		};

		APP.runTask(run);

	}

	/**
	 * Sends the request only; no cache key is cleared here.
	 */
	public void friendRequest(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_friend_request, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {

						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	public void friendAccept(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_friend_accept, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						// Clearing KEY_MY_FRIENDS makes the next loadMyFriends fetch a fresh
						// friend list.
						cacheDB.clearCache(KEY_MY_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Multipart upload; on success the callback receives the status string from respData.
	 */
	public void verifyProfile(final List<MultipartParam> params, final ServicesCallback<String> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					String jsonString = API.multiPart(apiURL, apiPORT, R.string.api_verify_profile, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						callback.onComplete(JSON.getString(json, "status"));
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void friendUnFriend(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_friend_unfriend, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						// The returned object is not used; the call only makes a missing or
						// non-object respData throw and become onError before the cache is
						// cleared.
						json.getJSONObject(RESP_DATA);
						cacheDB.clearCache(KEY_MY_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void friendBlockFriend(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_friend_block, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						// Blocking and unblocking both clear the friend cache, so loadMyFriends
						// reflects the change on its next call.
						cacheDB.clearCache(KEY_MY_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void friendUnBlockFriend(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_friend_unblock, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						cacheDB.clearCache(KEY_MY_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/**
	 * No cache is involved: the block list is fetched on each call. An unsuccessful response calls
	 * onFail with an empty message.
	 */
	public void listBlockFriend(final ServicesCallback<List<BlockedItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.get(apiURL, apiPORT, R.string.api_friend_block_list, emptyParams)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						List<BlockedItem> list = new ArrayList<BlockedItem>();
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							BlockedItem item = JSON.toBlockedItem(json);
							list.add(item);
						}
						callback.onComplete(list);
					} else {
						callback.onFail("");
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Reads the favorites cache without a lifetime argument, unlike loadMyFriends, which passes 5
	 * for the same key. A fresh body is cached only when non-empty, and an unsuccessful response
	 * yields onComplete with an empty list.
	 */
	public void myFavoritesFriends(final ServicesCallback<List<FriendItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				boolean isUpdate = false;
				try {

					String jsonString = cacheDB.getCacheValue(KEY_MY_FAVORITES_FRIENDS);
					if (Utils.empty(jsonString)) {
						jsonString = API.get(apiURL, apiPORT, R.string.api_my_follow, emptyParams)[RESPONSE_DATA];
						isUpdate = true;
					}

					JSONObject json = new JSONObject(jsonString);
					List<FriendItem> list = new ArrayList<FriendItem>();
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							FriendItem item = JSON.toFriendItem(json);
							list.add(item);
						}

						if (isUpdate && !list.isEmpty()) {
							cacheDB.setCache(KEY_MY_FAVORITES_FRIENDS, jsonString);
						}
					}
					callback.onComplete(list);
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void addFollow(final String friendUserId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendUserId);
					String jsonString = API.post(apiURL, apiPORT, R.string.api_follow_add, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					if (JSON.isSuccess(json)) {
						// addFollow and removeFollow clear the favorites cache so
						// myFavoritesFriends and loadMyFriends refetch.
						cacheDB.clearCache(KEY_MY_FAVORITES_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	public void removeFollow(final String friendUserId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", friendUserId);
					String jsonString = API.post(apiURL, apiPORT, R.string.api_follow_unfollow, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					if (JSON.isSuccess(json)) {
						cacheDB.clearCache(KEY_MY_FAVORITES_FRIENDS);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Featured Profile Service ----------------------------- */

	public void featuredProfile(final List<FeaturedProfileItem> oldList, final ServicesCallback<List<FeaturedProfileItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String oldId = "";
					// Builds the exclusion list from the user ids already shown, taking at most
					// MAX_SHOW_FEATURED_PROFILE of them. For example, ids a and b give "a,b"; a
					// null or empty oldList sends an empty except_featured_profile_id.
					if (oldList != null && !oldList.isEmpty()) {
						int maxShow = Integer.parseInt(APP.getString(R.string.MAX_SHOW_FEATURED_PROFILE));
						String[] id = new String[oldList.size()];
						for (int i = 0; i < oldList.size(); i++) {
							if (i < maxShow) {
								id[i] = oldList.get(i).getUserId();
							} else {
								break;
							}
						}
						oldId = TextUtils.join(",", id);
					}

					Map<String, String> params = new HashMap<String, String>();
					params.put("except_featured_profile_id", oldId);
					params.put("platform", "2");

					String jsonString = API.get(apiSlaveURL, apiPORT, R.string.api_featured_profile, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						List<FeaturedProfileItem> list = new ArrayList<FeaturedProfileItem>();

						// CURRENT_USER_USE_FEATURED is true only when is_my_featured_profile
						// equals 1. When the field is absent the key is removed rather than set to
						// false.
						if (json.has("is_my_featured_profile")) {
							APP.setDBBoolean("CURRENT_USER_USE_FEATURED", JSON.getInt(json, "is_my_featured_profile") == 1);
						} else {
							APP.removeDBKey("CURRENT_USER_USE_FEATURED");
						}

						// A success reply without data_featured_profile yields an empty list
						// through onComplete.
						if (json.has("data_featured_profile")) {
							JSONArray array2 = json.getJSONArray("data_featured_profile");
							for (int i = 0; i < array2.length(); i++) {
								json = array2.getJSONObject(i);
								FeaturedProfileItem item = JSON.toFeaturedProfile(json);
								list.add(item);
							}
						}

						callback.onComplete(list);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Common Service ----------------------------- */

	public void wakeup() {
		// Convenience overload that passes a null callback; the Runnable below checks for null
		// before each callback use.
		wakeup(null);
	}

	public void wakeup(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// The stored user_city is sent as is, even when it is empty.
					String city = APP.getDBString("user_city");
					params.put("platform", "2");
					params.put("user_city", city);
					String jsonString = API.get(apiURL, apiPORT, R.string.api_wakeup, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);

						updateCoin(json);

						// is_subscription is stored first; when it is true all five prices are
						// forced to 0 before being written, otherwise the coins_item values are
						// stored. Example: featured_post 30 with a subscription is stored as 0.
						boolean is_subscription = JSON.getBoolean(json, "is_subscription");

						json = json.getJSONObject("coins_item");
						int unlimited_message = JSON.getInt(json, "unlimited_message");
						int featured_post = JSON.getInt(json, "featured_post");
						int featured_profile = JSON.getInt(json, "featured_profile");
						int facebook_mutaul_friends = JSON.getInt(json, "facebook_mutaul_friends");
						int more_matches = JSON.getInt(json, "more_matches");

						Editor appDB = APP.getDBEditor();
						appDB.putBoolean("coin_is_subscription", is_subscription);

						if (is_subscription) {
							unlimited_message = 0;
							featured_post = 0;
							featured_profile = 0;
							facebook_mutaul_friends = 0;
							more_matches = 0;
						}

						appDB.putInt("PRICE_UNLIMITED_MESSAGE", unlimited_message);
						appDB.putInt("PRICE_FEATURED_POST", featured_post);
						appDB.putInt("PRICE_FEATURED_PROFILE", featured_profile);
						appDB.putInt("PRICE_FACEBOOK_MUTAUL_FRIENDS", facebook_mutaul_friends);
						appDB.putInt("PRICE_MORE_MATCHES", more_matches);
						appDB.commit();

						if (callback != null) {
							callback.onComplete(true);
						}

					} else {
						// An unsuccessful reply is reported as onComplete(false). Exceptions and
						// timeouts are only logged, so no callback fires in those cases.
						if (callback != null) {
							callback.onComplete(false);
						}
					}

				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * Requests pricing for "android" and returns the android_pricing entries. There is no timeout
	 * clause, so timeouts become onError.
	 */
	public void loadCoins(final ServicesCallback<List<CoinsItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("os", "android");
					String jsonString = API.get(apiURL, apiPORT, R.string.api_coins_pricing_new, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						JSONArray array = json.getJSONArray("android_pricing");
						List<CoinsItem> list = new ArrayList<CoinsItem>();
						// Iterates from the last element to the first, so the list is in reverse
						// server order: entries [p1, p2, p3] become [p3, p2, p1].
						for (int i = array.length() - 1; i >= 0; i--) {
							json = array.getJSONObject(i);
							CoinsItem item = JSON.toCoinsItem(json);
							list.add(item);
						}
						callback.onComplete(list);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}

				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Notification Service ----------------------------- */

	public void getNotification(final String section, final String latest_id, final ServicesCallback<List<NotificationItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					// The owner id comes from the DB string user_id, not from the current profile
					// object.
					String userId = APP.getDBString("user_id");

					Map<String, String> params = new HashMap<String, String>();
					params.put("owner_id", userId);

					// An empty latest_id sends log_id "0"; section is included only when it is
					// non-empty.
					String logId = "0";
					if (!Utils.empty(latest_id)) {
						logId = latest_id;
					}

					if (!Utils.empty(section)) {
						params.put("section", section);
					}

					params.put("log_id", logId);

					String jsonString = API.get(apiChatURL, apiChatPORT, R.string.api_notification, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);

						int unread = JSON.getInt(json, "all_unread");

						// NOTIFICATION_COUNT is written only when the unread count is above 0; a
						// count of 0 leaves the stored value as it was.
						if (unread > 0) {
							APP.setDBInt("NOTIFICATION_COUNT", unread);
						}

						JSONArray array = json.getJSONArray("activity");

						List<NotificationItem> list = new ArrayList<NotificationItem>();
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);

							NotificationItem item = JSON.toNotificationItem(json);

							// keep only the newest entry of duplicated notifications
							if (list.contains(item)) {
								// contains and indexOf rely on NotificationItem.equals, so that
								// class decides what counts as a duplicate. When the timestamps
								// are equal the earlier entry is kept and the new one skipped.
								int idx = list.indexOf(item);
								NotificationItem old = list.get(idx);
								if (old.getCreatedAt().getTime() < item.getCreatedAt().getTime()) {
									list.remove(idx);
								} else {
									continue;
								}
							}

							list.add(item);
						}

						if (!list.isEmpty()) {
							// Sorts newest first by comparing rhs to lhs. A comparison that
							// throws, for example on a null createdAt, counts as equal.
							Comparator<NotificationItem> comparator = new Comparator<NotificationItem>() {

								@Override
								public int compare(NotificationItem lhs, NotificationItem rhs) {
									int i = 0;
									try {
										i = rhs.getCreatedAt().compareTo(lhs.getCreatedAt());
									} catch (Exception e) {

									}
									return i;
								}
							};

							Collections.sort(list, comparator);
							callback.onComplete(list);
						} else {
							callback.onComplete(list);
						}

					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}

				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onFail("");
				}
			}
		};

		APP.runTask(run);
	}

	public void clearBadge() {
		// The local count is removed at once, before the request runs, and again after a
		// successful reply.
		APP.removeDBKey("NOTIFICATION_COUNT");

		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					Map<String, String> params = new HashMap<String, String>();
					// If no profile is set, the exception thrown here is caught and logged, and no
					// request is sent.
					params.put("user_id", APP.getMyProfile().getUserId());

					String jsonString = API.post(apiChatURL, apiChatPORT, R.string.api_clear_badge, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						APP.removeDBKey("NOTIFICATION_COUNT");
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
				}
			}
		};

		APP.runTask(run);
	}

	/**
	 * A server failure gives onComplete(false). Exceptions, including timeouts, are only logged,
	 * so the callback is not called in those cases.
	 */
	public void readNotification(final String id, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("log_id", id);
					String jsonString = API.post(apiChatURL, apiChatPORT, R.string.api_read_notification, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onComplete(false);
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
				}
			}
		};

		APP.runTask(run);
	}

	/* ------------------------- Chat Service ----------------------------- */

	public void joinNewChat(final String latestMessageId, final String friendId, final ServicesCallback<List<ChatMessageItem>> callback) {
		// joinNewChat passes flag "1" and joinOldChat passes flag "0" to joinChat; the flag is
		// sent to the server and also changes the insertion order below.
		joinChat(latestMessageId, "1", friendId, callback);
	}

	public void joinOldChat(final String latestMessageId, final String friendId, final ServicesCallback<List<ChatMessageItem>> callback) {
		joinChat(latestMessageId, "0", friendId, callback);
	}

	public void leaveChatJoin() {
		// Convenience overload with a null callback.
		leaveChatJoin(null);
	}

	public void leaveChatJoin(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					String jsonString = API.get(apiChatURL, apiChatPORT, R.string.api_chat_leave, emptyParams)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);

					if (callback != null) {
						// Reports the isSuccess result; any exception turns into onComplete(false)
						// when a callback was given.
						callback.onComplete(JSON.isSuccess(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);

					if (callback != null) {
						callback.onComplete(false);
					}
				}
			}
		};

		APP.runTask(run);
	}

	public void joinChat(final String latestMessageId, final String flag, final String friendId, final ServicesCallback<List<ChatMessageItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					// owner_id comes from the DB string user_id; latest_message_id is sent only
					// when it is non-empty.
					params.put("owner_id", APP.getDBString("user_id"));
					params.put("friend_id", friendId);
					params.put("flag", flag);
					if (!Utils.empty(latestMessageId)) {
						params.put("latest_message_id", latestMessageId);
					}
					String jsonString = API.post(apiChatURL, apiChatPORT, R.string.api_chat_join, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);

					List<ChatMessageItem> list = new ArrayList<ChatMessageItem>();

					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONObject(RESP_DATA).getJSONArray("messages");

						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);

							ChatMessageItem item = JSON.toChatMessageItem(json);

							// Flag "1" inserts each message at the front, reversing server order;
							// other flags append. Because Collections.sort is stable, this order
							// survives only for messages whose send times tie or whose comparison
							// throws.
							if ("1".equals(flag)) {
								list.add(0, item);
							} else {
								list.add(item);
							}

						}
					}

					if (!list.isEmpty()) {
						Comparator<ChatMessageItem> comparator = new Comparator<ChatMessageItem>() {

							@Override
							public int compare(ChatMessageItem lhs, ChatMessageItem rhs) {
								int i = 0;
								try {
									i = lhs.getSendAt().compareTo(rhs.getSendAt());
								} catch (Exception e) {

								}
								return i;
							}
						};

						Collections.sort(list, comparator);

					}
					// Every outcome, including exceptions and timeouts, ends in onComplete: an
					// unsuccessful reply or an error yields an empty list, so callers never
					// receive onFail or onError.
					callback.onComplete(list);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onComplete(new ArrayList<ChatMessageItem>());
				}
			}
		};

		APP.runTask(run);
	}

	public void sendChat(final String friendId, final Map<String, String> params, final ServicesCallback<List<ChatMessageItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					// Puts current_local_date into the caller's map, which is changed for the
					// caller. On failure JSON.getResponseCode is set on the callback before
					// onFail, and timeouts fall into the generic catch as onError.
					chatDate.setTime(System.currentTimeMillis());

					params.put("current_local_date", chatDateFormat.format(chatDate));

					String jsonString = API.post(apiChatURL, apiChatPORT, R.string.api_chat_send, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONObject(RESP_DATA).getJSONArray("messages");

						List<ChatMessageItem> list = new ArrayList<ChatMessageItem>();

						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							ChatMessageItem item = JSON.toChatMessageItem(json);
							list.add(item);
						}
						callback.onComplete(list);
					} else {
						int code = JSON.getResponseCode(json);
						callback.setResponseCode(code);
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void buySticker(final String collectionId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("collection_id", collectionId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_buy_sticker, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						// On success the coin balance is updated from respData, and
						// STICKER_COLLECTION is removed so loadStickerCollection fetches again.
						updateCoin(json.getJSONObject(RESP_DATA));
						APP.removeDBKey("STICKER_COLLECTION");
						callback.onComplete(true);
					} else {
						// The code is read straight from respInfo with getInt, which throws when
						// the field is missing; that turns the failure into onError. Timeouts are
						// only logged, so no callback fires for them.
						JSONObject respInfo = json.getJSONObject("respInfo");
						int code = respInfo.getInt("code");
						callback.setResponseCode(code);
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void buyUnlimitedMessage(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					// Sends no parameters; on success the coin balance from respData is stored
					// before onComplete(true). Timeouts are only logged.
					String jsonString = API.post(apiURL, apiPORT, R.string.api_buy_unlimited_message, emptyParams)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						updateCoin(json.getJSONObject(RESP_DATA));
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void inviteFriends(final String facebookFriendIdList, final ServicesCallback<List<String>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("friend_id_list", facebookFriendIdList);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_invite_friends, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						// getBoolean throws when is_subscription is missing, giving onError. A
						// true value sets coin_is_subscription; a false value leaves any stored
						// flag unchanged.
						if (json.getBoolean("is_subscription")) {
							APP.setDBBoolean("coin_is_subscription", true);
						}

						List<String> friendIdList = new ArrayList<String>();

						if (json.has("invite_facebook_friends_list")) {
							JSONArray array = json.getJSONArray("invite_facebook_friends_list");

							for (int i = 0; i < array.length(); i++) {
								String id = array.getString(i);
								friendIdList.add(id);
							}
						}

						callback.onComplete(friendIdList);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void getInviteFacebookFriends(final ServicesCallback<List<String>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				// Always ends in onComplete with whatever ids were read. The list is taken from
				// the top-level response rather than respData, and a missing or null key gives an
				// empty list.
				List<String> friendIdList = new ArrayList<String>();
				try {
					String jsonString = API.get(apiURL, apiPORT, R.string.api_get_invited_facebook_friends, emptyParams)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {

						if (json.has("invite_facebook_friends_list") && !json.isNull("invite_facebook_friends_list")) {

							JSONArray array = json.getJSONArray("invite_facebook_friends_list");

							for (int i = 0; i < array.length(); i++) {
								String id = array.getString(i);
								Log.i(TAG, "invite_facebook_friends_list = " + id);
								friendIdList.add(id);
							}

						}
					}

				} catch (TimeoutException e) {
					Log.d(TAG, e);
				} catch (Exception e) {
					Log.d(TAG, e);
				}

				callback.onComplete(friendIdList);
			}
		};

		APP.runTask(run);
	}

	public void loadStickerCollection(final ServicesCallback<List<StickerCollectionItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Log.i(TAG, "loadStickerCollection");
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", APP.getDBString("user_id"));

					String jsonString = APP.getDBString("STICKER_COLLECTION");
					// A stored time of 0 skips the age check, so any stored collection string is
					// used as is. Otherwise a copy older than 3,600,000 ms is discarded and
					// fetched again.
					long time = APP.getDBLong("LATEST_LOAD_COLLECTION");

					// cached collection expires after one hour
					if (time > 0) {
						if (System.currentTimeMillis() - time > (1000 * 60 * 60)) {
							jsonString = null;
						}
					}

					if (Utils.empty(jsonString)) {
						jsonString = API.get(apiChatURL, apiChatPORT, R.string.api_chat_sticker_load, params)[RESPONSE_DATA];
					}

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONArray array = json.getJSONArray(RESP_DATA);
						List<StickerCollectionItem> collectionList = new ArrayList<StickerCollectionItem>();
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							StickerCollectionItem collectionItem = JSON.toStickerStoreItem(json);
							// Collections without a sticker_list are left out of the result.
							if (json.has("sticker_list")) {
								JSONArray stickerArray = json.getJSONArray("sticker_list");
								List<StickerItem> list = new ArrayList<StickerItem>();
								for (int j = 0; j < stickerArray.length(); j++) {
									json = stickerArray.getJSONObject(j);
									StickerItem sticker = JSON.toStickerItem(json);
									// Each sticker is tagged with its collection's id, because the
									// sticker objects do not carry it themselves in this parsing.
									sticker.setCollectionId(collectionItem.getCollectionId());
									list.add(sticker);
								}

								Log.i(TAG, "Sticker collectionItem=" + collectionItem.getName());
								Log.i(TAG, "Sticker sticker_list=" + list.size());

								collectionItem.setStickerList(list);
								collectionList.add(collectionItem);
							}

						}

						Log.i(TAG, "Sticker collectionList=" + collectionList.size());
						// The body and timestamp are written even when the body came from the
						// stored copy, so each successful read of a copy still within the hour
						// pushes its expiry forward.
						APP.setDBString("STICKER_COLLECTION", jsonString);
						APP.setDBLong("LATEST_LOAD_COLLECTION", System.currentTimeMillis());

						callback.onComplete(collectionList);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}

				} catch (TimeoutException e) {
					Log.d(TAG, e);
					callback.onTimeout();
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void loadStickerRecent(final ServicesCallback<List<StickerItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {

			}
		};

		APP.runTask(run);
	}

	/**
	 * Sends the purchase data and signature to the server for checking; on success the new coin
	 * balance from respData is stored before onComplete(true). Timeouts become onError.
	 */
	public void validateInAppPurchase(final String purchaseData, final String dataSignature, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("purchase_data", purchaseData);
					params.put("signature", dataSignature);
					String jsonString = API.post(apiURL, apiPORT, R.string.api_validate_in_app, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						updateCoin(json.getJSONObject(RESP_DATA));
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void reportPost(final String feed_id, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("feed_id", feed_id);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_report_post, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {

					}
					// onComplete(true) is sent whatever the reply status; only an exception
					// produces onError.
					callback.onComplete(true);
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/**
	 * Unlike reportPost, an unsuccessful reply here goes to onFail with the server message.
	 */
	public void reportUser(final String userId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_id", userId);

					String jsonString = API.post(apiURL, apiPORT, R.string.api_report_user, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	public void searchUser(final String keyword, final ServicesCallback<List<FriendItem>> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("keyword", keyword);

					String jsonString = API.get(apiURL, apiPORT, R.string.api_user_search, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						List<FriendItem> list = new ArrayList<FriendItem>();
						JSONArray array = json.getJSONArray(RESP_DATA);
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							FriendItem user = JSON.toFriendItem(json);
							// Every search result is marked with setViewprofile(true) before it is
							// added.
							user.setViewprofile(true);
							list.add(user);
						}
						callback.onComplete(list);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void paidViewFacebookMutualFriends(final String friendId, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("friend_id", friendId);

					// On success the coin balance from respData is stored, then the callback
					// receives true.
					String jsonString = API.post(apiURL, apiPORT, R.string.api_paid_for_view_facebook_mutual_friends, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						updateCoin(json);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

	public void saveSettings(final Map<String, String> params, final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					String jsonString = API.post(apiURL, apiPORT, R.string.api_settings, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					// Only a successful reply calls back; an unsuccessful one produces no callback
					// at all, and exceptions give onError.
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	public void followUsOnTwitter(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					// Sends no parameters; on success the coin balance from respData is stored
					// before onComplete(true).
					String jsonString = API.post(apiURL, apiPORT, R.string.api_follow_us_twitter, emptyParams)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						updateCoin(json);
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/**
	 * Only reports the server outcome; it does not clear any local DB keys or cache entries.
	 */
	public void deleteUser(final ServicesCallback<Boolean> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {

					String jsonString = API.post(apiURL, apiPORT, R.string.api_delete_account, emptyParams)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						callback.onComplete(true);
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	public void listAchievement(final String facebookToken, final ServicesCallback<Object[]> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("facebook_token", facebookToken);

					// The callback receives Object[]{Integer getCoins, List<AchievementItem>};
					// get_coins is read after updateCoin stores the balance from the same
					// respData.
					String jsonString = API.get(apiURL, apiPORT, R.string.api_achievement_board, params)[RESPONSE_DATA];
					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						JSONObject obj = json.getJSONObject(RESP_DATA);
						updateCoin(obj);
						int getCoins = JSON.getInt(obj, "get_coins");

						List<AchievementItem> list = new ArrayList<AchievementItem>();
						JSONArray array = obj.getJSONArray("achievement");
						for (int i = 0; i < array.length(); i++) {
							json = array.getJSONObject(i);
							AchievementItem item = JSON.toAchievementItem(json);
							list.add(item);
						}
						callback.onComplete(new Object[] { getCoins, list });
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);

	}

	/* ------------------------- Utils ----------------------------- */

	private void updateCoin(JSONObject json) {
		// Prefers user_coins over user_coin. The -1 start value means neither key was present, so
		// MY_COIN keeps its old value; 0 is stored, while a server value of -1 or less is ignored.
		try {
			int user_coin = -1;
			if (json.has("user_coins")) {
				user_coin = JSON.getInt(json, "user_coins");
			} else if (json.has("user_coin")) {
				user_coin = JSON.getInt(json, "user_coin");
			}

			if (user_coin > -1) {
				Editor appDB = APP.getDBEditor();
				appDB.putInt("MY_COIN", user_coin);
				appDB.commit();
			}

		} catch (Exception e) {
			Log.e(TAG, e);
		}
	}

	/**
	 * Asks the backend for the app's current version and stores it as NEW_APP_VERSION, which the
	 * next screen's onResume compares with the installed one.
	 */
	public void checkVersion(final String version) {
		// NEW_APP_VERSION is written only on a successful reply; failures and timeouts are only
		// logged and there is no callback.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("version", version);

					String jsonString = API.get(apiURL, apiPORT, R.string.api_check_version, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						APP.setDBString("NEW_APP_VERSION", JSON.getString(json, "version"));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
				}
			}
		};

		APP.runTask(run);
	}

	public void resetToken() {
		// Delegates to AvalableAPI. setUserprofile calls it after each new profile is installed.
		API.resetToken();
	}

	/**
	 * Sends the email as user_email on a GET. On success the callback receives the message string
	 * from respData; timeouts fall into the generic catch as onError.
	 */
	public void resetPassword(final String email, final ServicesCallback<String> callback) {
		Runnable run = new Runnable() {

			@Override
			public void run() {
				try {
					Map<String, String> params = new HashMap<String, String>();
					params.put("user_email", email);

					String jsonString = API.get(apiURL, apiPORT, R.string.api_reset_password, params)[RESPONSE_DATA];

					JSONObject json = new JSONObject(jsonString);
					if (JSON.isSuccess(json)) {
						json = json.getJSONObject(RESP_DATA);
						callback.onComplete(JSON.getString(json, "message"));
					} else {
						callback.onFail(JSON.getErrorMessage(json));
					}
				} catch (Exception e) {
					Log.d(TAG, e);
					callback.onError();
				}
			}
		};

		APP.runTask(run);
	}

}
