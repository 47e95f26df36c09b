/*
 * Drives the app end to end through Robolectric against the local Backend, starting either from
 * launch or from a signed-in user. It checks both the screens and the backend's records after each
 * purchase, invite, sign-in or share. Each test first seeds users, coins and Facebook or Twitter
 * state. It then walks the screens in the order a user would, taking each newly started screen
 * with next() and waiting for asynchronous answers with waitFor. The private helpers at the end
 * post from the timeline, find a shop row's buy button by its text, read the achievement board and
 * wait for the invite dialog.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.dalviza.avalable.backend.Accounts;
import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.backend.Feeds;
import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.twitter.TwitterServices;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ChatActivity;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.MatchTestActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.m.ViewShareFriendActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The shop, invites, and Facebook and Twitter, from the app's start. */
public class ShopTest extends AppRun {

	@Test
	public void theShopSellsPremiumThroughTheStoreAndStickersForCoinsThatTheChatThenShows() {
		// Anna starts with 40 coins and Ben as her only friend, so the friend list has one row to
		// tap and the sticker shop has coins to charge.
		Backend.User anna = givenUser("Anna");
		Backend.User ben = givenUser("Ben");
		befriend(anna, ben);
		anna.addCoins(40);
		final Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonShowFriend);
		tap(timeline, "Ben");
		Activity chat = next();
		assertEquals(ChatActivity.class, chat.getClass());
		click(chat, R.id.buttonShowSticker);
		final ViewGroup tabs = (ViewGroup) chat.findViewById(R.id.stickerCollectionLayout);
		// The shop and the recent stickers, each tab followed by a bar; nothing is owned yet.
		waitFor("the sticker tabs", () -> tabs.getChildCount() == 4);
		((ViewGroup) tabs.getChildAt(0)).getChildAt(0).performClick();
		// Lets the click's queued work run before next() takes the shop screen.
		idle();

		final Activity shop = next();
		assertEquals(ShopActivity.class, shop.getClass());
		final ListView list = (ListView) shop.findViewById(R.id.shopListView);
		waitFor("the collections", () -> shows(shop, "Hearts"));
		action(list, "Hearts").performClick();
		// Hearts is for subscribers here, so tapping it opens the subscriber popup instead of
		// charging; the unchanged 40 coins and the empty owned list confirm this.
		waitForDialog(app.getString(R.string.FEATURE_SUBSCRIBER_TITLE));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonClosePopup).performClick();
		assertEquals(40, anna.coins());
		assertTrue(anna.ownedCollections.isEmpty());

		// Animals is paid in coins: 40 before and 10 after means a price of 30, recorded both on
		// the backend user and in the app's MY_COIN value.
		action(list, "Animals").performClick();
		// The row's buy button loses its click listener once the collection shows as downloaded,
		// and that is the signal waited on.
		waitFor("the collection to show as downloaded", () -> !action(list, "Animals").hasOnClickListeners());
		assertEquals(Arrays.asList(collection("Animals")), Arrays.asList(anna.ownedCollections.toArray()));
		assertEquals(10, anna.coins());
		assertEquals(10, app.getDBInt("MY_COIN"));

		// The coins tab lists the premium packs; tapping 1 Month goes to the store, whose canceled
		// purchase leaves the subscription flag off and the 10 coins untouched.
		click(shop, R.id.buttonShopCoins);
		waitFor("the premium packs", () -> shows(shop, "12 Months") && shows(shop, "$39.99"));
		action(list, "1 Month").performClick();
		waitFor("the store's answer", () -> "Purchase canceled.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(anna.profile.optBoolean("is_subscription"));
		assertEquals(10, anna.coins());

		// Going back hands the shop's result to the chat, whose sticker bar gains a tab and a bar
		// for Animals, growing from 4 children to 6.
		click(shop, R.id.buttonBack);
		returnResult(shop, chat);
		waitFor("the bought collection's tab", () -> tabs.getChildCount() == 6);
	}

	@Test
	public void coinsOpenAProfilesMutualFriendsAndBuyUnlimitedMessages() {
		// Anna and Ben share only Cara as a friend, so Ben's profile shows one shared friend; Anna
		// has 3 coins, fewer than the mutual-friends price.
		Backend.User anna = givenUser("Anna");
		Backend.User ben = givenUser("Ben");
		Backend.User cara = givenUser("Cara");
		befriend(anna, cara);
		befriend(ben, cara);
		anna.addCoins(3);
		Activity timeline = launchSignedIn(anna);
		// The prices arrive with the start's wake-up call; waiting for
		// PRICE_FACEBOOK_MUTAUL_FRIENDS keeps the price checks below from running before they are
		// set.
		waitFor("the start's wake-up to bring the prices", () -> app.getDBInt("PRICE_FACEBOOK_MUTAUL_FRIENDS") > 0);
		click(timeline, R.id.buttonShowFriend);
		// Waits for the friend list, so that typing "Be" filters loaded rows down to Ben.
		waitFor("the friends, before the search", () -> shows(timeline, "Cara"));
		type(timeline, R.id.editTextSearch, "Be");
		tap(timeline, "Ben");
		Activity profile = next();
		assertEquals(ViewProfileActivity.class, profile.getClass());
		// The profile's shared-friends label is built from the same format string with a count of
		// 1, so tapping finds that exact text.
		String shared = app.getString(R.string.SHARED_FRIENDS_NUMBER, 1);
		tap(profile, shared);
		waitForDialog(app.getString(R.string.FEATURE_MUTUAL_FRIENDS_TITLE));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPurchase).performClick();
		idle();

		final Activity shop = next();
		assertEquals(ShopActivity.class, shop.getClass());
		final String offer = app.getString(R.string.BUY_MUTUAL_FRIENDS, "Ben", Accounts.PRICE_MUTUAL_FRIENDS);
		assertTrue(shows(shop, offer));
		click(shop, R.id.buttonMutualFriends);
		// With 3 coins the purchase is refused with a dialog naming the balance, and the coins
		// stay at 3.
		waitForDialog("you have 3");
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		assertEquals(3, anna.coins());

		// After topping up to 63 coins, each bought offer leaves the shop and its price is taken
		// from the balance: 63 minus PRICE_MUTUAL_FRIENDS, then minus PRICE_UNLIMITED_MESSAGE as
		// well.
		anna.addCoins(60);
		click(shop, R.id.buttonMutualFriends);
		waitFor("the bought offer to go", () -> !shows(shop, offer));
		assertEquals(63 - Accounts.PRICE_MUTUAL_FRIENDS, anna.coins());
		final String unlimited = app.getString(R.string.BUY_UNLIMITED_MESSAGE, Accounts.PRICE_UNLIMITED_MESSAGE);
		click(shop, R.id.buttonUnlimitedMessage);
		waitFor("the bought offer to go", () -> !shows(shop, unlimited));
		assertEquals(63 - Accounts.PRICE_MUTUAL_FRIENDS - Accounts.PRICE_UNLIMITED_MESSAGE, anna.coins());
		// Unlimited messages are recorded on the backend profile and on the app's own profile.
		assertTrue(anna.profile.optBoolean("is_unlimited_message"));
		assertTrue(app.getMyProfile().isUnlimitedMessage());

		click(shop, R.id.buttonBack);
		// With the mutual friends bought, the same label now opens ViewShareFriendActivity, whose
		// grid holds Cara, the one shared friend.
		tap(profile, shared);
		Activity friends = next();
		assertEquals(ViewShareFriendActivity.class, friends.getClass());
		GridView grid = (GridView) friends.findViewById(R.id.shareFirendGrid);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(textOf(grid.getAdapter().getView(0, null, grid)).contains("Cara"));
	}

	@Test
	public void aPurchaseTheStoreCompletesIsCreditedByTheServer() {
		Backend.User anna = givenUser("Anna");
		// Marks the 1-month premium as bought in IabHelper, so the store completes that purchase
		// when the pack is tapped.
		IabHelper.markBoughtForTest("premium_1_month");
		Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.leftMenuStore);
		final Activity shop = next();
		final ListView list = (ListView) shop.findViewById(R.id.shopListView);
		waitFor("the premium packs", () -> shows(shop, "1 Month"));
		action(list, "1 Month").performClick();
		// The server's credit shows as 100 coins on the backend and in MY_COIN, together with the
		// subscription flag on both sides.
		waitFor("the premium to be known", () -> app.getDBBoolean("coin_is_subscription"));
		assertEquals(100, anna.coins());
		assertEquals(100, app.getDBInt("MY_COIN"));
		assertTrue(anna.profile.optBoolean("is_subscription"));
	}

	@Test
	public void invitingFiftyFacebookFriendsGivesPremium() {
		Backend.User anna = givenUser("Anna");
		// Anna's Facebook account has 52 friends, fb-1 to fb-52, named Friend No1 to Friend No52,
		// so two remain after 50 are invited.
		FacebookStandIn.Account account = FacebookStandIn.setAccount("fb-anna", "Anna", "anna@example.com", "token-anna");
		for (int i = 1; i <= 52; i++) {
			account.addFriend("fb-" + i, "Friend", "No" + i, null);
		}
		Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.leftMenuInviteFriend);
		final Activity invite = next();
		assertEquals(InviteFriendActivity.class, invite.getClass());
		Dialog dialog = inviteDialog();
		ListView list = (ListView) dialog.findViewById(R.id.inviteFriendListView);
		assertEquals(52, list.getAdapter().getCount());
		// Ticks the first 50 rows in order, and tickedCount follows each tick up to 50; after that
		// the OK button is enabled.
		for (int i = 0; i < 50; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals("Friend No" + (i + 1), textOf(row).trim());
			row.findViewById(R.id.checkBoxInvite).performClick();
			assertEquals(i + 1, InviteFriendActivity.tickedCount);
		}
		View ok = dialog.findViewById(R.id.btnOK);
		assertTrue(ok.isEnabled());
		// Facebook's requests dialog sent to no one: nothing is recorded and the ticks stay.
		ok.performClick();
		idle();
		assertTrue(FacebookStandIn.getInvites().isEmpty());
		assertTrue(anna.invited.isEmpty());
		assertTrue(dialog.isShowing() && !invite.isFinishing());

		// This time the requests dialog reports the 50 ticked ids as recipients. So one invite is
		// recorded, the invited list matches in order, premium is granted and the invite screen
		// closes.
		List<String> ticked = new ArrayList<String>();
		for (int i = 1; i <= 50; i++) {
			ticked.add("fb-" + i);
		}
		account.inviteRecipients(ticked.toArray(new String[0]));
		ok.performClick();
		idle();
		waitFor("the invite screen to close", () -> invite.isFinishing());
		assertEquals(1, FacebookStandIn.getInvites().size());
		assertEquals(ticked, new ArrayList<String>(anna.invited));
		assertTrue(anna.profile.optBoolean("is_subscription"));
		assertTrue(app.getDBBoolean("coin_is_subscription"));

		// Those invited are not offered again.
		click(timeline, R.id.leftMenuInviteFriend);
		// next() takes the reopened invite screen; its dialog lists only fb-51 and fb-52.
		next();
		ListView left = (ListView) inviteDialog().findViewById(R.id.inviteFriendListView);
		assertEquals(2, left.getAdapter().getCount());
		assertEquals("Friend No51", textOf(left.getAdapter().getView(0, null, left)).trim());

		// The match test, then the invitation.
		boardShowsDone(timeline, 2);
	}

	@Test
	public void joiningWithFacebookSignsUpWithTheFacebookAccountForTheMatchTest() throws Exception {
		// The Facebook account carries a birthday in month/day/year form, a gender and one album,
		// and joining with it must copy these into a new backend user.
		FacebookStandIn.setAccount("fb-somchai", "Somchai Dee", "somchai@example.com", "token-somchai")
				.put("birthday", "05/17/1990").put("gender", "male").addAlbum("a1", "Trips", "normal", "everyone");
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonCreateAccount);
		Activity create = next();
		click(create, R.id.buttonJoinWithFacebook);
		assertEquals(MatchTestActivity.class, next().getClass());
		Backend.User user = backend.findByFacebookId("fb-somchai");
		assertEquals("Somchai Dee", user.name());
		assertEquals("somchai@example.com", user.email);
		assertEquals("token-somchai", user.profile.getString("user_facebook_token"));
		// Gender male is stored as "1" with looking-for "2". The birthdate is stored as Unix
		// seconds of 17 May 1990 at midnight in the default time zone, hence the parsed
		// milliseconds divided by 1000.
		assertEquals("1", user.profile.getString("user_gender"));
		assertEquals("2", user.profile.getString("user_looking_for"));
		assertEquals(String.valueOf(new SimpleDateFormat("dd/MM/yyyy").parse("17/05/1990").getTime() / 1000),
				user.profile.getString("user_birthdate"));
		assertEquals(user.id, app.getDBString("user_id"));
	}

	@Test
	public void signingInWithANewFacebookAccountSignsItUp() {
		// A female Facebook gender is stored as "2".
		FacebookStandIn.setAccount("fb-malee", "Malee", "malee@example.com", "token-malee").put("gender", "female");
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonLogin);
		Activity signin = next();
		click(signin, R.id.buttonLoginWithFacebook);
		assertEquals(MatchTestActivity.class, next().getClass());
		Backend.User user = backend.findByFacebookId("fb-malee");
		assertEquals("Malee", user.name());
		assertEquals("2", user.profile.optString("user_gender"));
		assertEquals(user.id, app.getDBString("user_id"));
	}

	@Test
	public void joiningWithATakenFacebookAccountSignsIn() {
		// Somchai already exists with this Facebook id, so joining signs him in: no user is added,
		// and his backend token becomes the app's token.
		Backend.User somchai = givenUser("Somchai");
		somchai.facebookId = "fb-somchai";
		FacebookStandIn.setAccount("fb-somchai", "Somchai", "somchai@example.com", "token-somchai");
		int users = backend.users.size();
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonCreateAccount);
		Activity create = next();
		click(create, R.id.buttonJoinWithFacebook);
		assertEquals(PublicTimelineActivity.class, next().getClass());
		assertEquals(users, backend.users.size());
		assertEquals(somchai.token, app.getDBString("token"));
		assertEquals("fb-somchai", app.getDBString("user_facebook_id"));
	}

	@Test
	public void withoutAFacebookAccountBothScreensSayFacebookSignInFailed() {
		// No Facebook account is set, so both entry points fail; the second wait also counts two
		// toasts, so it can't pass on the first screen's message.
		final String failed = app.getString(R.string.fail_login_facebook);
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonLogin);
		Activity signin = next();
		click(signin, R.id.buttonLoginWithFacebook);
		waitFor("the sign-in screen's message", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
		click(walkthrough, R.id.buttonCreateAccount);
		Activity create = next();
		click(create, R.id.buttonJoinWithFacebook);
		waitFor("the create-account screen's message", () -> ShadowToast.shownToastCount() == 2
				&& failed.equals(ShadowToast.getTextOfLatestToast()));
		// Neither failure may create a backend user.
		assertEquals(0, backend.users.size());
	}

	@Test
	public void aPostSharedToFacebookAndTwitterReachesTheBackendAndTheScreenEnds() {
		Backend.User anna = givenUser("Anna");
		FacebookStandIn.setAccount("fb-anna", "Anna", "anna@example.com", "token-anna");
		// Anna signed in to Twitter before; Twitter can't be reached here.
		app.setDBString("twitter_auth_key", "twitter-token");
		app.setDBString("twitter_auth_secret_key", "twitter-secret");
		// Shares to both networks. Facebook gets the post, Twitter's failure toast is the latest,
		// and the backend still gets exactly one post before the screen finishes.
		final Activity post = post(anna, "Hello world", R.id.buttonShareFacebook, R.id.buttonShareTwitter);
		waitFor("the post to be sent and the screen to end", () -> backend.feeds.posts.size() == 1 && post.isFinishing());
		assertEquals("Hello world", backend.feeds.posts.get(0).content);
		assertEquals(1, FacebookStandIn.getPosts().size());
		assertTrue(FacebookStandIn.getPosts().get(0).parameters.getString("message").startsWith("Hello world"));
		assertEquals(app.getString(R.string.fail_post_twitter), ShadowToast.getTextOfLatestToast());

		// The match test, then the share on Facebook; the one on Twitter failed.
		boardShowsDone(launchSignedIn(anna), 2);
	}

	@Test
	public void afterALogOutTheNextUsersTwitterShareAsksForTheirSignIn() {
		// Anna signed in to Twitter before, and the app has seen her token.
		app.setDBString("twitter_auth_key", "twitter-token");
		app.setDBString("twitter_auth_secret_key", "twitter-secret");
		// Anna's saved Twitter keys give the app an access token; after the logout, Ben's Twitter
		// share ends with the Twitter failure toast.
		Activity timeline = launchSignedIn(givenUser("Anna"));
		assertTrue(app.getTwitterServices().hasAccessToken());
		app.logout(timeline);
		final Activity post = post(givenUser("Ben"), "Hello", R.id.buttonShareTwitter);
		waitFor("the post to be sent and the screen to end", () -> backend.feeds.posts.size() == 1 && post.isFinishing());
		assertEquals(app.getString(R.string.fail_post_twitter), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLongPostIsTweetedCutToFitWithTheAppsTag() {
		Backend.User anna = givenUser("Anna");
		app.setDBString("twitter_auth_key", "twitter-token");
		app.setDBString("twitter_auth_secret_key", "twitter-secret");
		// Twitter answers here by keeping what it is sent.
		final List<String> tweets = new ArrayList<String>();
		// Replaces TwitterServices.twitter with a dynamic proxy that records each updateStatus
		// text and returns null for every call.
		TwitterServices.twitter = (Twitter) Proxy.newProxyInstance(Twitter.class.getClassLoader(), new Class<?>[] { Twitter.class },
				(proxy, method, args) -> {
					if (method.getName().equals("updateStatus")) {
						tweets.add(((StatusUpdate) args[0]).getStatus());
					}
					return null;
				});
		// Builds the text from 25-character sentences until it is at least 150 long; six repeats
		// give exactly 150, over the 140 a tweet may hold.
		String text = "";
		while (text.length() < 150) {
			text += "A long day at the beach. ";
		}
		final Activity post = post(anna, text, R.id.buttonShareTwitter);
		waitFor("the post to be sent and the screen to end", () -> backend.feeds.posts.size() == 1 && post.isFinishing());
		// The tweet is cut so that text, space and tag make exactly 140: with a tag of length t,
		// the first 140 - t characters of the post are kept.
		String tag = " " + app.getString(R.string.AVALABLE_TWITTER_POST);
		assertEquals(Arrays.asList(text.substring(0, 140 - tag.length()) + tag), tweets);
	}

	@Test
	public void aPostWhoseFacebookShareFailsStillReachesTheBackend() throws Exception {
		Backend.User anna = givenUser("Anna");
		// Anna's Facebook session is open, but its token is no longer Facebook's.
		FacebookStandIn.setAccount("fb-anna", "Anna", "anna@example.com", "old-token");
		// Opens a Facebook session under old-token, then changes the account's token to new-token,
		// so the later share is rejected.
		Session session = new Session(app);
		Session.setActiveSession(session);
		session.openForRead(new Session.OpenRequest(null).setPermissions(Arrays.asList("publish_actions")));
		idle();
		FacebookStandIn.setAccount("fb-anna", "Anna", "anna@example.com", "new-token");
		final Activity post = post(anna, "Hello again", R.id.buttonShareFacebook);
		// Despite the Facebook failure the backend gets one public post and no Facebook post is
		// recorded; the failure toast is looked for among all shown toasts, not only the latest.
		waitTaskByTask("the post to be sent and the screen to end", () -> backend.feeds.posts.size() == 1 && post.isFinishing());
		assertEquals(Feeds.PUBLIC, backend.feeds.posts.get(0).privacy);
		assertTrue(FacebookStandIn.getPosts().isEmpty());
		assertTrue(ShadowToast.showedToast(app.getString(R.string.fail_post_facebook)));
	}

	// ------------------------------------------------------------------ helpers

	/** Opens the achievement board from the timeline's menu and waits until it counts this many done. */
	private void boardShowsDone(Activity timeline, int done) {
		// The board's title starts with the done count out of 8, for example "2 of 8 ".
		click(timeline, R.id.leftMenuGames);
		final Activity board = next();
		waitFor("the board", () -> textOf(board.findViewById(R.id.achievementsTitle)).startsWith(done + " of 8 "));
	}

	/** Writes a post from the timeline, shared where these buttons say. */
	private Activity post(Backend.User user, String text, int... shares) {
		// Each share button is clicked before buttonPost, so the shares are chosen when the post
		// is sent; returns the post screen for the caller to wait on.
		Activity timeline = launchSignedIn(user);
		click(timeline, R.id.buttonWritePost);
		Activity post = next();
		type(post, R.id.postContent, text);
		for (int share : shares) {
			click(post, share);
		}
		click(post, R.id.buttonPost);
		return post;
	}

	private static void befriend(Backend.User a, Backend.User b) {
		// Adds each user's id to the other's friends, so the friendship holds on both sides.
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** The buy button of the shop row that shows this text, the list laid out as on a screen. */
	private static View action(ListView list, String text) {
		// Measuring and laying out at 480 by 4000 pixels makes the ListView create child views for
		// its rows, so getChildAt can find them; the tall height lays out many rows at once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textOf(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i).findViewById(R.id.shopAction);
			}
		}
		// Fails the test when no laid-out row contains the text.
		throw new AssertionError("no row " + text);
	}

	/**
	 * Like waitFor, but runs the main thread one task at a time (its clock moving to each task's
	 * time), so tasks that keep queueing each other at once can't hold the test.
	 */
	private static void waitTaskByTask(String what, Callable<Boolean> condition) throws Exception {
		// Gives up after 10 seconds of wall time; each round runs one main-looper task and then
		// sleeps 1 ms.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).runOneTask();
			Thread.sleep(1);
		}
	}

	private Dialog inviteDialog() {
		// Requires the latest dialog to be showing and to hold inviteFriendListView, so an earlier
		// dialog is not taken for the invite list.
		waitFor("the friends to invite", () -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.inviteFriendListView) != null);
		return ShadowDialog.getLatestDialog();
	}
}
