/*
 * Chat and notification tests for two users who are friends with each other. The first user runs
 * the app. The friend's side is played by HTTP calls made straight to the local backend with that
 * user's token, through say, chatWith and notifications, all built on call. startPubnubService
 * builds the service the app started so that live messages arrive. Each test checks both the
 * screen and what the backend holds afterwards.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.model.ChatMessageItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.AchievementActivity;
import com.dalviza.avalable.ui.activity.n.LoadingActivity;
import com.dalviza.avalable.ui.activity.n.MatchesActivity;
import com.dalviza.avalable.ui.activity.n.NearbyActivity;
import com.dalviza.avalable.ui.activity.n.SettingActivity;
import com.dalviza.avalable.ui.activity.n.VisitorsActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;

/** Chat, live messages, notifications, the friends panel and the side menu, for Anna and her friend Ben. */
public class ChatTest extends AppRun {

	private Backend.User anna, ben;
	private boolean listening;

	@Before
	public void twoFriends() {
		anna = givenUser("Anna");
		ben = givenUser("Ben");
		anna.friends.add(ben.id);
		ben.friends.add(anna.id);
		// The friend is signed in now so the friend's token is valid for say(); the first user
		// signs in later through launchSignedIn.
		backend.signIn(ben);
	}

	@After
	public void stopListening() {
		// The app's Pubnub client is shut down only in tests that started the service, so its
		// listening does not outlive the test.
		if (listening) {
			app.getPubnub().shutdown();
		}
	}

	@Test
	public void chatWithAFriend() throws Exception {
		// is_unlimited_message is set on the sender so that all 22 sends below go through, as each
		// say() asserts.
		Backend.put(ben.profile, "is_unlimited_message", true);
		for (int i = 1; i <= 22; i++) {
			say(ben, anna, "Earlier " + i);
			if (i == 1) {
				Thread.sleep(1000); // a later second, so the older page's times differ
			}
		}
		// Two free messages: the text and the sticker below use them up, so the third send is
		// refused.
		Backend.put(anna.profile, "limit_message_free_per_day", 2);
		String animals = collection("Animals");
		anna.ownedCollections.add(animals);

		Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowFriend);
		tap(timeline, "Ben");
		final Activity chat = next();
		assertEquals(ChatActivity.class, chat.getClass());
		// At first the chat shows only the newest 20 of the 22 messages.
		waitFor("Ben's name and the last messages", () -> shows(chat, "Ben") && shows(chat, "Earlier 22") && rows(chat) == 20);

		PullToRefreshListView log = (PullToRefreshListView) chat.findViewById(R.id.chatLogList);
		log.pullDownToRefresh();
		// Pulling down loads the remaining 2, so the list holds all 22.
		waitFor("the older messages", () -> rows(chat) == 22);
		for (int i = 0; i < 3; i++) {
			// The list runs oldest first: the first three rows are Earlier 1 to 3.
			assertEquals("Earlier " + (i + 1), ((ChatMessageItem) log.getListView().getAdapter().getItem(i)).getMessage());
		}

		type(chat, R.id.textMessage, "Hi Ben");
		click(chat, R.id.buttonSendMessage);
		waitFor("the sent message", () -> shows(chat, "Hi Ben") && shows(chat, app.getString(R.string.SENT)));

		sendFirstOwnedSticker(chat);
		// The 24 rows are the 22 earlier messages, the text and the sticker. The join reply lists
		// the newest first, so index 0 is the sticker, message type 2, where text is type 1.
		waitFor("the sticker to be sent", () -> rows(chat) == 24 && chatWith(ben, anna).getJSONObject(0).getInt("message_type") == 2);
		JSONObject last = chatWith(ben, anna).getJSONObject(0);
		// A sticker message carries the sticker's image_url_full, here that of the collection's
		// first sticker.
		assertEquals(backend.chat.collections.get(animals).getJSONArray("sticker_list").getJSONObject(0)
				.getString("image_url_full"), last.getString("message"));

		type(chat, R.id.textMessage, "One more");
		click(chat, R.id.buttonSendMessage);
		assertTrue(dialogText().contains(app.getString(R.string.FEATURE_SUBSCRIBER_TITLE)));
		assertEquals(last.toString(), chatWith(ben, anna).getJSONObject(0).toString());
	}

	/** Opens the sticker panel and sends the first sticker of the one owned collection. */
	private void sendFirstOwnedSticker(Activity chat) {
		click(chat, R.id.buttonShowSticker);
		// Tabs and bars alternate from index 0, so the owned collection's tab is at index 4; its
		// first child is clicked once the tabs are there.
		final ViewGroup tabs = (ViewGroup) chat.findViewById(R.id.stickerCollectionLayout);
		// The shop, the recent stickers, then each owned collection, each tab followed by a bar.
		waitFor("the owned collection's tab", () -> tabs.getChildCount() == 6);
		((ViewGroup) tabs.getChildAt(4)).getChildAt(0).performClick();
		final ViewPager stickers = (ViewPager) chat.findViewById(R.id.stickerViewpager);
		// Pages are attached once the collection loads; the first sticker of the first page is
		// clicked next.
		waitFor("the collection's stickers", () -> stickers.getChildCount() > 0);
		((ViewGroup) stickers.getChildAt(0)).getChildAt(0).performClick();
	}

	@Test
	public void pullingForOlderMessagesBeforeTheChatLoads() throws Exception {
		say(ben, anna, "Hi Anna");
		Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowFriend);
		tap(timeline, "Ben");
		final Activity chat = next();
		final PullToRefreshListView log = (PullToRefreshListView) chat.findViewById(R.id.chatLogList);
		// The pull starts before the chat's first load has come back. The test passes only if the
		// load still shows the one message once and the refresh ends.
		assertTrue(log.pullDownToRefresh());
		waitFor("the chat", () -> shows(chat, "Hi Anna") && rows(chat) == 1 && !log.isRefreshing());
	}

	@Test
	public void aFriendsMessageComesLiveAndAsANotification() throws Exception {
		Backend.put(anna.profile, "user_notification_chat_message", true);
		// A free limit of 0 makes the sticker send below fail with the daily-limit dialog.
		Backend.put(anna.profile, "limit_message_free_per_day", 0);
		anna.ownedCollections.add(collection("Animals"));
		say(ben, anna, "Hi Anna");
		Activity timeline = launchSignedIn(anna);
		// The service is started so the app listens and live messages reach the open chat.
		startPubnubService();
		click(timeline, R.id.buttonShowFriend);
		tap(timeline, "Ben");
		ActivityController<? extends Activity> open = show();
		final Activity chat = open.get();
		waitFor("the chat", () -> shows(chat, "Hi Anna"));

		// A sticker that can't be sent stays in the log, unconfirmed, before the live message.
		sendFirstOwnedSticker(chat);
		waitForDialog("You have used today's free messages.");

		say(ben, anna, "Are you there?");
		waitFor("the live message", () -> shows(chat, "Are you there?"));

		// With the chat paused and stopped, the next message is not shown in it but is raised as a
		// notification.
		open.pause().stop();
		say(ben, anna, "Call me");
		final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("a notification", () -> shadowOf(manager).getAllNotifications().size() == 1);
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Ben sent you a message.", shadowOf(notification).getContentText().toString());

		// The notification opens the loading screen, which goes on to the chat holding the new
		// message.
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(LoadingActivity.class.getName(), tapped.getComponent().getClassName());
		Robolectric.buildActivity(LoadingActivity.class, tapped).setup();
		final Activity reopened = next();
		assertEquals(ChatActivity.class, reopened.getClass());
		waitFor("the message in the chat", () -> shows(reopened, "Call me"));
	}

	@Test
	public void notificationsPanel() throws Exception {
		// One event before launch gives one notification, which the app counts after loading.
		backend.event(Backend.FRIEND_ACCEPT, anna, ben, null, null);
		final Activity timeline = launchSignedIn(anna);
		waitFor("the list to load", () -> app.getDBInt("NOTIFICATION_COUNT") == 1);
		startPubnubService();
		say(ben, anna, "Hello");
		final TextView badge = (TextView) timeline.findViewById(R.id.textNotificationCounts);
		// The live chat message adds a second, so the badge shows 2.
		waitFor("the badge", () -> badge.getVisibility() == View.VISIBLE && "2".equals(badge.getText().toString()));

		click(timeline, R.id.buttonShowNotification);
		// Opening the panel hides the badge at once, and the backend's unread count drops to 0.
		assertEquals(View.GONE, badge.getVisibility());
		waitFor("the list", () -> shows(timeline, "Ben accepted your friend request."));
		waitFor("the badge to clear", () -> notifications(anna).getInt("all_unread") == 0);
		final PullToRefreshListView list = (PullToRefreshListView) timeline.findViewById(R.id.notificationRightMenu);
		// Pulling up asks for older notifications; the pull must end on its own.
		assertTrue(list.pullUpToRefresh());
		waitFor("the pull for older ones to end", () -> !list.isRefreshing());

		tap(timeline, "Ben sent you a message.");
		Intent started = shadowOf(app).getNextStartedActivity();
		// getNextStartedActivity takes the intent started by the tap without building that screen,
		// so the panel stays on the timeline for the next tap.
		assertEquals(ChatActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ben.id, started.getStringExtra("user_id"));
		// The message notification is at index 1, after the friend-accept event at 0; only the one
		// tapped is acknowledged on the backend.
		waitFor("the read mark", () -> anna.notifications.get(1).getBoolean("acknowledge"));
		assertFalse(anna.notifications.get(0).getBoolean("acknowledge"));

		tap(timeline, "Ben accepted your friend request.");
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(ben.id, started.getStringExtra("user_id"));

		Activity again = launch();
		assertEquals(View.GONE, again.findViewById(R.id.textNotificationCounts).getVisibility());
	}

	@Test
	public void aNotificationWithoutAPhotoShowsNoOtherAvatar() throws Exception {
		// The friend gets a real 8 by 8 photo; the third user's photo is empty.
		Backend.put(ben.profile, "user_image_profile", backend.saveImage(jpeg(8, 8, Color.RED)));
		Backend.User cara = givenUser("Cara");
		Backend.put(cara.profile, "user_image_profile", "");
		backend.event(Backend.FRIEND_REQUEST, anna, cara, null, null);
		backend.event(Backend.FRIEND_ACCEPT, anna, ben, null, null);
		final Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowNotification);
		waitFor("the list", () -> shows(timeline, "Cara wants to be your friend."));
		ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.notificationRightMenu)).getListView();
		// Ben's row, newest first, once his photo shows; then the view recycled for Cara's row.
		View row = list.getAdapter().getView(0, null, list);
		final ImageView avatar = (ImageView) row.findViewById(R.id.cardAvatar);
		// Waits until the avatar shows the friend's photo instead of the loading placeholder.
		waitFor("Ben's photo", () -> avatar.getDrawable() != null && shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.avatar_bg_loading);
		// The same row view is reused for the second row, the user with no photo. Its avatar must
		// fall back to the placeholder rather than keep the previous photo.
		list.getAdapter().getView(1, row, list);
		assertEquals(R.drawable.avatar_bg_loading, shadowOf(avatar.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void theServiceStopsListeningWhenDestroyed() {
		launchSignedIn(anna);
		// Destroying the service must unsubscribe the user's notification channel on the backend
		// and unregister the screen-off receiver.
		startPubnubService().destroy();
		waitFor("the app to leave", () -> !backend.pubnub.subscribed(app.getString(R.string.pubnub_noti_channel) + anna.id));
		assertTrue(shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).isEmpty());
	}

	@Test
	public void refusedRepliesEndTheOlderNotificationsPullAndTheSearch() throws Exception {
		backend.event(Backend.FRIEND_ACCEPT, anna, ben, null, null);
		final Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowNotification);
		waitFor("the list", () -> shows(timeline, "Ben accepted your friend request."));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the list's own check after loading
		// Anna signs in on another phone, so the backend refuses this one's token.
		backend.signIn(anna);
		final PullToRefreshListView list = (PullToRefreshListView) timeline.findViewById(R.id.notificationRightMenu);
		// The pull runs against the refused token and must still end.
		assertTrue(list.pullUpToRefresh());
		waitFor("the pull to end", () -> !list.isRefreshing());

		click(timeline, R.id.buttonShowFriend);
		type(timeline, R.id.editTextSearch, "da");
		// The search with the refused token must also end, here in a dialog.
		waitForDialog("Type a name to search for.");
	}

	@Test
	public void friendsPanel() throws Exception {
		Backend.User cara = givenUser("Cara");
		Backend.User dave = givenUser("Dave");
		// The followed user is listed next to the friend; a third user who is neither appears only
		// through search.
		anna.follows.add(cara.id);
		final Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowFriend);
		waitFor("friends and favourites", () -> shows(timeline, "Ben") && shows(timeline, "Cara") && !shows(timeline, "Dave"));

		// Typing "da" starts the search that finds the unlisted user, who is then tapped by exact
		// name.
		type(timeline, R.id.editTextSearch, "da");
		tap(timeline, "Dave");
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(dave.id, started.getStringExtra("user_id"));

		click(timeline, R.id.buttonFriendShowMore);
		assertEquals(InviteFriendActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void sideMenuOpensEachScreen() {
		Object[][] items = { { R.id.leftMenuMatches, MatchesActivity.class }, { R.id.leftMenuNearby, NearbyActivity.class },
				{ R.id.leftMenuVisitorsButton, VisitorsActivity.class }, { R.id.leftMenuStore, ShopActivity.class },
				{ R.id.leftMenuSetting, SettingActivity.class }, { R.id.leftMenuInviteFriend, InviteFriendActivity.class },
				{ R.id.leftMenuProfileName, ViewProfileActivity.class }, { R.id.leftMenuGames, AchievementActivity.class } };
		// The app is launched again for each entry, so the menu is opened from a fresh timeline.
		// getNextStartedActivity consumes each intent, so each check sees only its own.
		for (Object[] item : items) {
			Activity timeline = launchSignedIn(anna);
			click(timeline, R.id.buttonHome);
			click(timeline, (Integer) item[0]);
			assertEquals(((Class<?>) item[1]).getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void sideMenuHidesOnceClosed() {
		Activity timeline = launchSignedIn(anna);
		final View item = timeline.findViewById(R.id.leftMenuSetting);
		click(timeline, R.id.buttonHome);
		// The home button toggles the menu: the first click shows the entry, the second hides it.
		assertTrue(item.isShown());
		click(timeline, R.id.buttonHome);
		waitFor("the menu to hide after its button", () -> !item.isShown());

		click(timeline, R.id.buttonHome);
		assertTrue(item.isShown());
		timeline.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor("the menu to hide after back", () -> !item.isShown());
	}

	// ------------------------------------------------------------------ helpers

	/** Builds the service the app started, as Android does, and waits until it listens on Anna's channel. */
	private ServiceController<PubnubService> startPubnubService() {
		// Takes the service intent queued by the launch; it must be the first service the app
		// started.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(PubnubService.class.getName(), started.getComponent().getClassName());
		ServiceController<PubnubService> service = Robolectric.buildService(PubnubService.class, started).create().startCommand(0, 1);
		// Set before the wait, so stopListening shuts the client down even if the wait fails.
		listening = true;
		waitFor("the app to listen", () -> backend.pubnub.subscribed(app.getString(R.string.pubnub_noti_channel) + anna.id));
		return service;
	}

	private static int rows(Activity activity) {
		return ((PullToRefreshListView) activity.findViewById(R.id.chatLogList)).getListView().getAdapter().getCount();
	}

	/** Another user's device sends a chat message. */
	private void say(Backend.User from, Backend.User to, String text) throws Exception {
		// message_type "1" is a text message. The reply must carry code 200 in respInfo, and the
		// whole reply is shown on failure.
		JSONObject reply = call(from, R.string.api_chat_send, true, "friend_id", to.id, "message", text, "message_type", "1");
		assertEquals(reply.toString(), 200, reply.getJSONObject("respInfo").getInt("code"));
	}

	private JSONArray chatWith(Backend.User reader, Backend.User friend) throws Exception {
		// Reads the chat as the reader's own device does and returns its messages array, newest
		// first, as the sticker checks rely on.
		return call(reader, R.string.api_chat_join, true, "friend_id", friend.id, "flag", "1").getJSONObject("respData")
				.getJSONArray("messages");
	}

	private JSONObject notifications(Backend.User user) throws Exception {
		return call(user, R.string.api_notification, false).getJSONObject("respData");
	}

	/** Calls the backend as the user's own device does. */
	private JSONObject call(Backend.User user, int path, boolean post, String... params) throws Exception {
		// The token always comes first. params must come as name and value pairs, and only the
		// values are URL-encoded: say gives
		// auth_token=T&friend_id=ID&message=Hi+there&message_type=1.
		StringBuilder query = new StringBuilder("auth_token=" + user.token);
		for (int i = 0; i < params.length; i += 2) {
			query.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// A GET carries the query in the URL; a POST sends it as the form body below.
		URL url = new URL(backend.baseUrl + app.getString(path) + (post ? "" : "?" + query));
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		if (post) {
			connection.setDoOutput(true);
			OutputStream out = connection.getOutputStream();
			out.write(query.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// The body is read byte by byte to the end, then decoded as UTF-8 and parsed as JSON.
		for (int b; (b = in.read()) >= 0;) {
			body.write(b);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}
}
