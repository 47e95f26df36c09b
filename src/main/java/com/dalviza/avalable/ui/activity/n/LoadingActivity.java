/*
 * Drives app startup as a chain of Handler messages, each step posting the next. GET_LOCATION
 * reads the last known location in a task and stores the city. INIT_DATA then checks the stored
 * user id and token, LOAD_PROFILE fetches the profile from the local DB or the server, and NEXT
 * picks the screen to open. Missing credentials lead to the walkthrough, and a failed profile load
 * logs out. Routing first honours a notification in the launch intent and otherwise depends on the
 * stored profile action and how complete the profile is.
 */
package com.dalviza.avalable.ui.activity.n;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.nostra13.universalimageloader.utils.L;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.libs.KeyHahsGen;
import com.dalviza.avalable.location.LocationServices;
import com.dalviza.avalable.model.UserProfile;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.m.CreateProfileActivity;
import com.dalviza.avalable.ui.activity.m.MatchTestActivity;
import com.dalviza.avalable.ui.activity.m.ReCreateProfileActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.utils.Log;

import java.io.File;

public class LoadingActivity extends BaseActivity {
	
	/**
	 * Message codes dispatched by handler in onCreate; a step moves the chain on by sending the
	 * next code.
	 */
	final int LOAD_PROFILE = 1;
	final int INIT_DATA = 2;
	final int NEXT = 3;
	final int TO_WELCOME = 4;
	final int LOGOUT = 5;
	final int TEST_LOAD = 111;
	final int GET_LOCATION = 6;
	final int SET_LOCATION = 7;
	
	/**
	 * Written inside the getLocation task and read by setLocation when SET_LOCATION is handled.
	 */
	private Address address;
	private String city;
	private String isoCountry;
	
	/**
	 * Created in onCreate with the no-argument constructor, so it runs messages on the thread that
	 * created it, before any message is sent.
	 */
	Handler handler ;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.loading_app);
		
		// clear old session
		getServices().resetToken();
		
		// The debug string resource decides two things: "Y" turns on app logging, and the version
		// check below runs only for "N".
		Log.DEBUG = "Y".equals(getString(R.string.debug));
		L.disableLogging();
		
		// generate key hash
		KeyHahsGen.gen(this);
		
		handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case LOAD_PROFILE:
					loadProfile();
					break;
				case INIT_DATA:
					initData();
					break;
				case NEXT:
					nextPage();
					break;
				case LOGOUT:
					logoutAction();
					break;
				case TO_WELCOME:
					gotoPage(WalkthroughActivity.class);
					break;
				case GET_LOCATION:
					getLocation();
					break;
				case SET_LOCATION:
					setLocation();
					break;
				}
			}
		};
		
		// 30 * 60 * 1000 ms is 1,800,000 ms, i.e. 30 minutes.
		APP().clearOldCache(30 * 60 * 1000);
		
		// set version
		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			// Both keys get the installed versionName, so they are equal at this point of startup.
			APP().setDBString("CURRENT_APP_VERSION", pInfo.versionName);
			APP().setDBString("NEW_APP_VERSION", pInfo.versionName);
			if("N".equals(getString(R.string.debug))){
				APP().getServices().checkVersion(pInfo.versionName);
			}
			
		} catch (Exception e) {
		}
		
		// The flag is set before the task runs, so the old-file sweep is attempted only once for
		// these stored preferences, even if the task fails.
		if(!APP().getDBBoolean("DELETE_OLD_CACHE")){
			APP().setDBBoolean("DELETE_OLD_CACHE", true);
			Runnable run = new Runnable() {
				
				@Override
				public void run() {
					File path = FileCache.getAvalablePath(LoadingActivity.this);
		            FileCache.clearOld(path);
						
				}
			};
			APP().runTask(run);
		}

		
		// Location comes first; each branch of getLocation and setLocation ends by posting
		// INIT_DATA 100 ms later.
		handler.sendEmptyMessage(GET_LOCATION);
	}

	private void initData() {
		String userId = APP().getDBString("user_id");
		String token = APP().getDBString("token");
		
		// Both the stored id and the token are required; without either the walkthrough opens
		// instead of loading the profile.
		if (!empty(userId) && !empty(token)) {
			
			try {
				Intent serviceIntent = new Intent(this, PubnubService.class);
				startService(serviceIntent);
				
			} catch (Exception e) {
			}
			
			try {
				// cancel notification
				NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				mNotificationManager.cancel(PubnubService.NOTIFICATION_ID);
				mNotificationManager.cancel(PubnubService.CHAT_NOTIFICATION_ID);
				
			} catch (Exception e) {
			}
			
			// Session setup: clears timed-out cache entries and the stored sticker collection and
			// calls wakeup before the profile load.
			DBHelper.getDBHelper(this).cacheDB().clearTimeout();
			APP().removeDBKey("STICKER_COLLECTION");
			APP().getServices().wakeup();
			
			handler.sendEmptyMessage(LOAD_PROFILE);
		} else {
			handler.sendEmptyMessage(TO_WELCOME);
		}
		
	}

	private void nextPage() {
		try {
			routeNextPage();
		} catch (Exception e) {
			Log.e("LOADING", e);
			gotoPage(PublicTimelineActivity.class);
		}
	}

	
	/**
	 * The checks run in order. Example: empty action, image set, answers "1,3" opens the timeline;
	 * answers "1" with no comma opens the match test; action "create" with answers "1,3" opens
	 * create profile; empty action with no image but answers "1,3" opens re-create profile.
	 */
	private void routeNextPage(){
		// NotificationAction
		boolean isNext = checkNotification();
		// A handled notification has already scheduled its own screen, so normal routing is
		// skipped.
		if (!isNext) {
			String action = APP().getDBString("CreateProfile_Action");
			UserProfile profile = APP().getMyProfile();
			if (empty(action) && !empty(profile.getProfileImageUrl()) && !empty(profile.getMatchingAnswers())
					&& profile.getMatchingAnswers().indexOf(",") >= 0) {
				APP().setDBBoolean("NEW_NOTIFICAION", true);
				gotoPage(PublicTimelineActivity.class);
			} else if ("matchTest".equals(action) || empty(profile.getMatchingAnswers()) || profile.getMatchingAnswers().indexOf(",") < 0) {
				gotoPage(MatchTestActivity.class);
			} else if ("create".equals(action) || "createFB".equals(action)) {
				gotoPage(CreateProfileActivity.class);
			} else {
				gotoPage(ReCreateProfileActivity.class);
			}
		}
	}
	
	private boolean checkNotification() {
		boolean notification = getIntent().getBooleanExtra("notification", false);
		if (notification) {
			// Defaults to -1, which falls to the default case and returns false, so an unknown
			// type routes normally.
			final int contentType = getIntent().getIntExtra("NOTIFICATION_TYPE", -1);
	        final String nMessageId = getIntent().getStringExtra("NOTIFICATION_MESSAGE_ID");
	        final String nFeedId = getIntent().getStringExtra("feed_id");
	        final String nUserId = getIntent().getStringExtra("user_id");
	        
	        Log.i("notification", "contentType = " +contentType);
	        Log.i("notification", "nFeedId = " +nFeedId+":"+empty(nFeedId));
	        Log.i("notification", "nUserId = " +nUserId+":"+empty(nUserId));
	        
	        switch (contentType) {
	    	case 1: // wallpost
	    	case 2: // like post
	    		Runnable runFeed = new Runnable() {
					
					@Override
					public void run() {
						Intent intentNext = new Intent(LoadingActivity.this, ViewFeedActivity.class);
						intentNext.putExtra("showLike", getIntent().getBooleanExtra("showLike", false));
						intentNext.putExtra("feed_id", nFeedId);
						
						Intent intentBack = new Intent(LoadingActivity.this, PublicTimelineActivity.class);
						APP().next(LoadingActivity.this, intentBack, intentNext);
					}
				};
				// Each case waits 500 ms and then opens its target with the public timeline as the
				// back screen; checkNotification returns true before the runnable runs.
				handler.postDelayed(runFeed, 500);
	        	break;
	    	case 3: // friend_request_accepted
	        case 4: // friend_request_send
	        case 7: // sticker gallery share
	        case 8: // photo gallery share
	        	 // Drops the cached friend list before the sender's profile is opened.
	        	 DBHelper.getDBHelper(this).cacheDB().clearCache("KEY_MY_FRIENDS");
	        	 Runnable runFriend = new Runnable() {
					
					@Override
					public void run() {
						Intent intentNext = new Intent(LoadingActivity.this, ViewProfileActivity.class);
						intentNext.putExtra("user_id", nUserId);
						
						Intent intentBack = new Intent(LoadingActivity.this, PublicTimelineActivity.class);
						APP().next(LoadingActivity.this, intentBack, intentNext);
					}
				};
				handler.postDelayed(runFriend, 500);
	 			break;
	        case 5: // chat_message
	        	 Runnable runChat = new Runnable() {
					
					@Override
					public void run() {
						Intent intentNext = new Intent(LoadingActivity.this, ChatActivity.class);
						intentNext.putExtra("user_id", nUserId);
						
						Intent intentBack = new Intent(LoadingActivity.this, PublicTimelineActivity.class);
						APP().next(LoadingActivity.this, intentBack, intentNext);
					}
				};
				handler.postDelayed(runChat, 500);
	 			break;
	        case 9: // new matches
	        	 Runnable runMatch = new Runnable() {
					
					@Override
					public void run() {
						Intent intentNext = new Intent(LoadingActivity.this, MatchesActivity.class);
						
						Intent intentBack = new Intent(LoadingActivity.this, PublicTimelineActivity.class);
						APP().next(LoadingActivity.this, intentBack, intentNext);
					}
				};
				handler.postDelayed(runMatch, 500);
	        	break;
	        default:
	        	 return false;
			}
	        return true;
		}
		return false;
	}

	/**
	 * Opens the given activity without a way back to this one.
	 * @param clazz
	 */
	private void gotoPage(Class clazz) {
		// Clears temporary cache so the new screen starts a fresh session.
		APP().clearTempCache(); // clear cache for start new session activity
		
		Intent intent = new Intent(this, clazz);
		
		APP().nextNotBack(this, intent);
	}

	private void loadProfile() {

		boolean notification = getIntent().getBooleanExtra("notification", false);
		// Only notification launches try the local DB first, and only a true result skips the
		// server call.
		if (notification && getServices().loadMyProfileFromDB()) { // load from db
			handler.sendEmptyMessage(NEXT);
			return;
		}
		// call server
		ServicesCallback<UserProfile> callback = new ServicesCallback<UserProfile>(LoadingActivity.this) {

			@Override
			public void onComplete(UserProfile result) {
				
				SharedPreferences.Editor db = APP().getDBEditor();
				db.putBoolean("notification_friend_request", result.isNotificationFriendRequest());
				db.putBoolean("notification_comment_post", result.isNotificationCommentPost());
				db.putBoolean("notification_like_post", result.isNotificationLikePost());
				db.putBoolean("notification_chat_message", result.isNotificationChatMessage());
				
				db.putBoolean("NEW_MESSAGES", result.isENotificationNewMsg());
				db.putBoolean("NEW_MATCHES", result.isENotificationNewMatches());
				db.putBoolean("REQUEST_FRIEND", result.isENotificationReqFriend());
				db.putBoolean("COMMENTS_ON_YOUR_POST", result.isENotificationCommentOnPost());
				db.putBoolean("LIKES_ON_YOUR_POST", result.isENotificationLikeOnPost());
				db.putBoolean("POPULAR_POST", result.isENotificationPopularPost());
				db.commit();

				APP().setMyProfile(result);
				handler.sendEmptyMessage(NEXT);
			}
			
			@Override
			public void onFail(String msg) {
				// A failure reported by the server logs the user out, while errors and timeouts go
				// to the base callback's onError(true).
				handler.sendEmptyMessage(LOGOUT);
			}
			
			@Override
			public void onError() {
				super.onError(true);
			};
			
			@Override
			public void onTimeout() {
				super.onError(true);
			};
		};
		APP().getServices().getUserProfile(null, callback);
	}

	private void logoutAction() {
		showLoading();
		// Logout runs synchronously between showLoading and dismissLoading on the main thread.
		APP().logout(this);
		dismissLoading();
		Intent intent = new Intent(this, WalkthroughActivity.class);
		// CLEAR_TOP together with NEW_TASK starts the walkthrough afresh, and finish removes this
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Finishing on every pause keeps this screen out of the back stack once another screen
		// opens or the user leaves.
		finish();
	}

	@Override
	protected String trackerCategory() {
		return "Open App";
	}
	
	protected void setLocation(){
		// The locality is preferred and the admin area is the fallback; if both are empty, city
		// keeps its earlier value (null at first) and that is stored.
		if (address != null) {
			if (!empty(address.getLocality())) {
				city = address.getLocality();
			} else if (!empty(address.getAdminArea())) {
				city = address.getAdminArea();
			}
			APP().setDBString("user_city", city);
			handler.sendEmptyMessageDelayed(INIT_DATA, 100);
		}
	}
	
	protected void getLocation(){
		Runnable run = new Runnable() {
			
			@Override
			public void run() {
				LocationServices services = APP().getLocationServices();
				// Runs inside the task given to APP().runTask and only hands results back through
				// handler messages.
				Location location = services.getLastKnownLocation();
				if(location != null){
					address = services.getAddress(location.getLatitude(), location.getLongitude());
					if (address != null) {
						handler.sendEmptyMessage(SET_LOCATION);
					} else {
						// No address or no location: the city step is skipped and INIT_DATA
						// follows after 100 ms.
						handler.sendEmptyMessageDelayed(INIT_DATA, 100);
					}
				}else{
					handler.sendEmptyMessageDelayed(INIT_DATA, 100);
				}
			}
		};
		APP().runTask(run);
	}
}
