/*
 * Keeps a PubNub subscription on a per-user channel running in the background and turns incoming
 * JSON messages into either local broadcasts for the open app or status-bar notifications.
 * onCreate opens the database, registers the screen receiver and subscribes. Messages reach
 * successCallback, then sendNotification, which routes them to sendChatting, updateChatLog,
 * updateNotification or showNoti. The app counts as running when the static SCREEN_ON flag, set by
 * the screen receiver, is true and the application reports isActiveApp. A disconnect schedules a
 * re-subscribe through the handler a minute later, and onDestroy tears all of this down.
 */
package com.dalviza.avalable.background;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.pubnub.api.Callback;
import com.pubnub.api.Pubnub;
import com.pubnub.api.PubnubError;
import com.pubnub.api.PubnubException;
import com.dalviza.avalable.AvalableApplication;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.services.ServicesCallback;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.n.LoadingActivity;
import com.dalviza.avalable.utils.Log;
import com.dalviza.avalable.utils.Utils;

import org.json.JSONObject;

public class PubnubService extends Service {
	public static final int NOTIFICATION_ID = PubnubService.class.getName().hashCode();
	/**
	 * The int sum wraps on overflow, which still gives a fixed id that normally differs from
	 * NOTIFICATION_ID, so chat and other notifications can be told apart.
	 */
	public static final int CHAT_NOTIFICATION_ID = PubnubService.class.getName().hashCode() + "CHAT".hashCode();
	/**
	 * Static, so every instance of the service and isRunningApp read the same screen state; it
	 * starts true until the first screen-off event.
	 */
	static boolean SCREEN_ON = true;
	private static final String TAG = "PUBNUB";

	Pubnub pubnub;

	LocalBroadcastManager broadcastManager;

	private ServicesCallback<Boolean> chatCallback;

	/**
	 * Replaced in subscribe with the channel prefix resource followed by the user id;
	 * successCallback and onDestroy both use the current value.
	 */
	String userChannel = "ch_";

	private NotificationManager mNotificationManager;

	/**
	 * These intents are created once and reused, so extras put on them stay set for later sends.
	 */
	private Intent intentBroadcast = new Intent("NEW_NOTIFICAION");
	private Intent chatIntentBroadcast = new Intent("NEW_MESSAGE_EVENT");

	private Intent chatReadBroadcast = new Intent("READ_MESSAGE_EVENT");
	// tracks screen state; drops the subscription once the user is logged out
	 private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
					Log.i(TAG, "SCREEN_ON");
					SCREEN_ON = true;
					// An empty stored user id means nobody is logged in, so waking the screen
					// drops every PubNub subscription instead of leaving it delivering messages.
					if (Utils.empty(APP().getDBString("user_id"))) {
						if (pubnub != null) {
							pubnub.unsubscribeAll();
						}
					}
				} else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
					Log.i(TAG, "SCREEN_OFF");
					SCREEN_ON = false;
				}
			}
		};

		private AvalableApplication APP() {
			return (AvalableApplication) getApplication();
		}
		
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// START_STICKY asks the system to recreate the service after it is killed, which runs
			// onCreate and subscribes again.
			return START_STICKY;
		}

		private void sendNotification(String jsonString) {
			AvalableApplication APP = APP();
			// A message that arrives after logout is not shown; the subscription is dropped
			// instead.
			if (Utils.empty(APP.getDBString("user_id"))) {
				if (pubnub != null) {
					pubnub.unsubscribeAll();
				}
				
			}else{

			Log.i(TAG, jsonString);

			String alert = null;
			int contentTypeId = -1;
			String log_id = null;
			String userId = null;
			String userName = null;
			String feed_id = null;
			long read_at = -1;
			int notiType = -1;

			try {

				JSONObject json = new JSONObject(jsonString);

				// Chat and read events are handled before the generic payload is read and return
				// early, so they never reach the notification dispatch below. For a chat message,
				// the NOTIFICATION_COUNT value is copied into the CHECK_COUNT_NOTI string.
				if (json.has("chat_message")) {
					String msgData = json.getJSONObject("chat_message").getJSONObject("message").toString();
					sendChatting(msgData);
					Log.i(TAG, "chat_message ");
					int count  = Integer.parseInt(APP().getDBString(getString(R.string.CHECK_COUNT_NOTI)));
					int oldNoti = APP().getDBInt("NOTIFICATION_COUNT");
					APP().setDBString(getString(R.string.CHECK_COUNT_NOTI), "" + oldNoti);
					return;
				} else if (json.has("read_message")) {
					String msgData = json.getJSONObject("read_message").toString();
					sendChatting(msgData);
					Log.i(TAG, "read_message ");
					return;
				}
				if (json.has("aps")) {
					if (json.getJSONObject("aps").has("alert"))
						alert = json.getJSONObject("aps").getString("alert");
				}
				// Any missing data object or wrongly typed field throws here, and the catch below
				// logs it and drops the whole message.
				JSONObject jsonData = json.getJSONObject("data");
				// Several keys are accepted for the same value, tried in order; for example, a
				// payload with both c_type_id and content_type uses c_type_id.
				if (jsonData.has("c_type_id")) {
					contentTypeId = jsonData.getInt("c_type_id");
				} else if (jsonData.has("content_type")) {
					contentTypeId = jsonData.getInt("content_type");
				}
				if (jsonData.has("log_id")) {
					log_id = jsonData.getString("log_id");
				}

				if (jsonData.has("user_id")) {
					userId = jsonData.getString("user_id");
				}
				if (jsonData.has("user_name")) {
					userName = jsonData.getString("user_name");
				}
				if (jsonData.has("feed_id")) {
					feed_id = jsonData.getString("feed_id");
				}
				if (jsonData.has("read_at")) {
					read_at = jsonData.getLong("read_at");
				}
				
				if (jsonData.has("notification_type")) {
					notiType = jsonData.getInt("notification_type");
				}else if (jsonData.has("n_type")) {
					notiType = jsonData.getInt("n_type");
				}else if (jsonData.has("notify_type")) {
					notiType = jsonData.getInt("notify_type");
				}

			} catch (Exception e) {
				Log.e(TAG, e);
				return;
			}

				Log.i(TAG, "=============================");
				Log.i(TAG, "alert = " + alert);
				Log.i(TAG, "contentTypeId = " + contentTypeId);
				Log.i(TAG, "log_id = " + log_id);
				Log.i(TAG, "userId = " + userId);
				Log.i(TAG, "userName = " + userName);
				Log.i(TAG, "read_at = " + read_at);
				Log.i(TAG, "notiType = " + notiType);
				Log.i(TAG, "=============================");
				// While the app is in use nothing goes to the status bar; the open screens are
				// told through local broadcasts instead.
				if (isRunningApp()) {
					// notification type 4: the other side read the messages
					if (notiType == 4) {
						// read_at must be above 1, so the default of -1 set when the key is absent
						// never triggers a read broadcast.
						if (APP.getDBBoolean("CHAT_ON") && isRunningApp() && read_at > 1) {
							chatReadBroadcast.putExtra("read_at", read_at);
							broadcastManager.sendBroadcast(chatReadBroadcast);
						}
					}else{
						switch (contentTypeId) {
						case 5:
							updateChatLog(userId);
							break;
						default:
							updateNotification();
							break;
						}
					}
				} else {
					// With the app in the background only content types 1 to 5 produce a
					// notification, each gated by its own stored preference; any other type is
					// dropped silently. Only likes (type 1) pass showLike true, and types 3 to 5
					// carry no feed id.
					switch (contentTypeId) {
					case 1:
						if (APP.getDBBoolean("notification_like_post")) {
							showNoti(NOTIFICATION_ID, contentTypeId, feed_id, userId, alert, true);
						}
						break;
					case 2:
						if (APP.getDBBoolean("notification_comment_post")) 
							showNoti(NOTIFICATION_ID, contentTypeId, feed_id, userId, alert);
						break;
					case 3:
					case 4:
						if (APP.getDBBoolean("notification_friend_request")) 
							showNoti(NOTIFICATION_ID, contentTypeId, "", userId, alert);
						break;
					case 5:
						if (APP.getDBBoolean("notification_chat_message")) 
							showNoti(CHAT_NOTIFICATION_ID, contentTypeId, "", userId, alert);
						break;
					}
				}
			}
		}

		private void setNoti(){
			// An absent or empty stored count is treated as 0 before parsing.
			String countString = APP().getDBString(getString(R.string.CHECK_COUNT_NOTI));
			if (countString == null || countString.isEmpty()) {
				countString = "0";
			}
			int count  = Integer.parseInt(countString);
			int oldNoti = APP().getDBInt("NOTIFICATION_COUNT");
			// Only when firstActive is false: NOTIFICATION_COUNT plus one is written to
			// CHECK_COUNT_NOTI, so a stored 3 gives "4", and the default notification sound plays
			// unless it is already playing. Any ringtone error is ignored.
			if (AvalableApplication.firstActive==false) {
				oldNoti+=1;
				APP().setDBString(getString(R.string.CHECK_COUNT_NOTI), "" + oldNoti);
			
            try {

                Uri notification = RingtoneManager
                        .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                Ringtone r = RingtoneManager.getRingtone(
                        getApplicationContext(), notification);
                if (!r.isPlaying())
                    r.play();
            } catch (Exception e) {
            }
			}
			
		}
	
		private void showNoti(int notiId, int contentTypeId, String feedId, String userId, String alert) {
			showNoti(notiId, contentTypeId, feedId, userId, alert, false);
		}

		private void showNoti(int notiId, int contentTypeId, String feedId, String userId, String alert, boolean showLike) {
			// The new-notification flag is set even when no status-bar notification is built.
			updateNotification();
			if (!isRunningApp()) {
				Intent notifyIntent = new Intent(this, LoadingActivity.class);
				notifyIntent.putExtra("notification", true);
				notifyIntent.putExtra("NOTIFICATION_TYPE", contentTypeId);
				notifyIntent.putExtra("user_id", userId);
				notifyIntent.putExtra("feed_id", feedId);
				notifyIntent.putExtra("showLike", showLike);
				// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces
				// its extras, so tapping opens LoadingActivity with the latest message's type,
				// user and feed.
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
				mBuilder.setSmallIcon(R.drawable.app_icon_mini);
				mBuilder.setContentTitle(getString(R.string.APP_NAME));
				mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
				mBuilder.setContentText(alert);
				mBuilder.setContentIntent(contentIntent);
				Notification notification = mBuilder.build();
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				notification.defaults |= Notification.DEFAULT_SOUND;
				// The LED blinks one second on and one second off.
				notification.ledARGB = 0xA800FF;
				notification.ledOnMS = 1000;
				notification.ledOffMS = 1000;
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				// Both ids are cleared before posting, so at most one of the service's
				// notifications is visible at a time.
				mNotificationManager.cancel(NOTIFICATION_ID);
				mNotificationManager.cancel(CHAT_NOTIFICATION_ID);
				mNotificationManager.notify(notiId, notification);
			}
		}

		private void updateNotification() {
			Log.i(TAG, "updateNotification");
			APP().setDBBoolean("NEW_NOTIFICAION", true);
			
			// The flag stored above lets the app find the new notification later; the broadcast
			// only goes out when the app is running.
			if (isRunningApp()) {		
				broadcastManager.sendBroadcast(intentBroadcast);
			}

		}

		private void sendChatting(String data) {
			if (APP().getDBBoolean("CHAT_ON") && isRunningApp()) {
				chatIntentBroadcast.putExtra("CHAT_MESSAGE", data);
				broadcastManager.sendBroadcast(chatIntentBroadcast);
			}
		}
		
		private void updateChatLog(String userId) {
			Log.i(TAG, "updateChatLog");
			updateNotification();
			// The sound and counter update in setNoti run even though updateChatLog is only
			// reached while the app is running.
			setNoti();
			if (APP().getDBBoolean("CHAT_ON") && isRunningApp()) {
				// This intent may still carry the CHAT_MESSAGE extra from an earlier sendChatting
				// call.
				broadcastManager.sendBroadcast(chatIntentBroadcast);
			}else {
				Log.i(TAG, "updateChatLog : NEW_MESSAGE");
				// The flag is kept per sender; for example, user id 42 sets the key NEW_MESSAGE42.
				APP().setDBBoolean("NEW_MESSAGE" + userId, true);
			}

		}

		private boolean isRunningApp() {
			boolean is = SCREEN_ON && ((AvalableApplication) getApplication()).isActiveApp();
			Log.i(TAG, "isRunningApp = " + is);
			return is;
		}


		@Override
		public void onCreate() {
			super.onCreate();
			mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Log.i(TAG, "PubnubService created...");
			// The connection opened here is closed in onDestroy, which also unregisters the
			// receiver and unsubscribes.
			DBHelper.getDBHelper(getApplicationContext()).openConnection();

			broadcastManager = LocalBroadcastManager.getInstance(this);
			registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
			registerReceiver(screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
			subscribe();
			// This Handler is bound to the thread that runs onCreate, so each delayed re-subscribe
			// runs subscribe on that thread.
			handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					subscribe();
				};
			};
			
		}

		Handler handler;

		private void subscribe() {
			String userId = APP().getDBString("user_id");
			// Without a logged-in user nothing is subscribed, and pubnub stays null unless it was
			// set earlier.
			if (!Utils.empty(userId)) {
				userChannel = getString(R.string.pubnub_noti_channel) + userId;
				pubnub = APP().getPubnub();

				try {
					pubnub.subscribe(userChannel, new Callback() {

						@Override
						public void successCallback(String channel, Object message) {
							// Messages for any channel other than the current userChannel are
							// ignored.
							if (userChannel.equals(channel))
								sendNotification(message.toString());
						}

						@Override
						public void errorCallback(String channel, Object message) {
							Log.e(TAG, "errorCallback = " + message);
						}

						@Override
						public void disconnectCallback(String channel, Object message) {
							Log.e(TAG, "disconnectCallback = " + message);
							// retry the subscription after a minute while a user is logged in
							if (handler != null && !Utils.empty(APP().getDBString("user_id"))) {
								Log.d(TAG, "re subscribe ");
								handler.sendEmptyMessageDelayed(1, 60000);
							}
						}

						@Override
						public void connectCallback(String channel, Object message) {
							Log.e(TAG, "connectCallback = " + message);
						}

						@Override
						public void errorCallback(String channel, PubnubError error) {
							Log.e(TAG, "errorCallback = " + error);
						}

						@Override
						public void reconnectCallback(String channel, Object message) {
							Log.e(TAG, "reconnectCallback = " + message);
						}

					}, 30000);
				} catch (PubnubException e) {
					Log.e(TAG, e);
				}
			}
		}

		@Override
		public void onDestroy() {
			// Undoes what onCreate started: the screen receiver, the pending re-subscribe and the
			// subscription.
			unregisterReceiver(screenReceiver);
			// A null token removes every pending message, including a re-subscribe queued by
			// disconnectCallback.
			handler.removeCallbacksAndMessages(null);
			if (pubnub != null) {
				pubnub.unsubscribe(userChannel);
			}
			DBHelper.getDBHelper(getApplicationContext()).closeConnection();
			super.onDestroy();

		}

		@Override
		public IBinder onBind(Intent intent) {
			// The service is only started, never bound, so binding clients get no interface.
			return null;
		}
	}
