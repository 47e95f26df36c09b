/*
 * Drives the timeline screens through Robolectric against the local Backend. It covers paging,
 * refreshing and filtering the post list; the featured-profile strip; writing a post with photo,
 * place and promotion; a post's comments, likes and reports; and its full-screen photo. Tests seed
 * posts, likes, comments and coins on the backend, launch signed in, then wait on the list
 * adapter's contents or on dialogs, since answers arrive asynchronously. The helpers at the end
 * wait for posts or rows in order, open the filter dialog, promote the user's own tile and pick a
 * gallery photo through the Gallery provider.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.backend.Feeds;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.model.FeedItem;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.CreatePostActivity;
import com.dalviza.avalable.ui.activity.n.ImageFullscreenActivity;
import com.dalviza.avalable.ui.activity.n.ViewFeedActivity;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The public timeline, the featured strip, posting, a post's comments and likes, its photo. */
public class TimelineTest extends AppRun {

	@Test
	public void timelineShowsNewestPostsPagesRefreshesAndFilters() throws Exception {
		// Cara has user_gender 2, so the fromGirls filter keeps only her posts. Her liked post has
		// two likes and a place, which puts it first by popularity and makes it the only one the
		// nearby filter shows.
		Backend.User anna = givenUser("Anna"), ben = givenUser("Ben"), cara = givenUser("Cara");
		Backend.put(cara.profile, "user_gender", 2);
		Feeds.Post liked = backend.feeds.add(cara, "liked");
		liked.likes.put(ben.id, Backend.now());
		liked.likes.put(anna.id, Backend.now());
		liked.location = "13.9,100.6";
		// Ten posts by Ben, only post 1 with a place; with liked before them and photo after,
		// twelve posts exist, the newest last.
		for (int i = 1; i <= 10; i++) {
			backend.feeds.add(ben, "post " + i).location = i == 1 ? "13.8,100.5" : "";
		}
		Feeds.Post photo = backend.feeds.add(cara, "photo");
		photo.photo = backend.saveImage(jpeg(40, 30, Color.BLUE));
		photo.comments.add(new Feeds.Comment(backend.newId(), ben, "Nice"));

		Activity timeline = launchSignedIn(anna);
		final PullToRefreshListView pull = (PullToRefreshListView) timeline.findViewById(R.id.listCardFeed);
		ListView list = pull.getListView();
		// The first page holds ten posts, newest first, so post 1 and liked only appear after the
		// pull-up loads the next page.
		waitForPosts(list, "photo", "post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4", "post 3", "post 2");
		// The photo post's card shows its author, text, 0 likes and 1 comment, each ending a line,
		// and its image area is visible.
		String first = textOf(list.getChildAt(0));
		assertTrue(first, first.contains("Cara\n") && first.contains("photo\n") && first.contains("0 like\n")
				&& first.contains("1 comment\n"));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.postImageLayout).getVisibility());

		assertTrue(pull.pullUpToRefresh());
		waitForPosts(list, "photo", "post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4", "post 3", "post 2",
				"post 1", "liked");

		// The posts are in the list before the screen ends the pull-up's refresh.
		waitFor("the pull-up to end", new Callable<Boolean>() {
			public Boolean call() {
				return !pull.isRefreshing();
			}
		});
		// A post added while the list is shown appears only after the pull-down refresh, which
		// returns to a first page of ten led by "new".
		backend.feeds.add(ben, "new");
		assertTrue(pull.pullDownToRefresh());
		waitForPosts(list, "new", "photo", "post 10", "post 9", "post 8", "post 7", "post 6", "post 5", "post 4", "post 3");

		filter(timeline, R.id.fromGirls);
		waitForPosts(list, "photo", "liked");
		filter(timeline, R.id.popular);
		waitForPosts(list, "liked", "photo");
		// Puts the device at 13.7,100.5 through the GPS provider before nearby is chosen, so the
		// filter has a place to compare with.
		LocationManager places = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(places).simulateLocation(place(13.7, 100.5));
		filter(timeline, R.id.nearby);
		waitForPosts(list, "liked");
		filter(timeline, R.id.everone);
		waitForPosts(list, "post 1", "liked");
	}

	@Test
	public void featuredStripOpensProfilesAndPromotesMineForCoins() throws Exception {
		Backend.User anna = givenUser("Anna"), ben = givenUser("Ben");
		givenUser("Cara");
		// Ben is featured, so the strip shows two tiles; Anna is a subscriber with 25 coins.
		Backend.put(ben.profile, "featured_profile_created_at", Backend.now());
		Backend.put(anna.profile, "is_subscription", true);
		anna.addCoins(25);
		backend.feeds.add(ben, "hello");
		Activity timeline = launchSignedIn(anna);
		ViewGroup tiles = featuredTiles(timeline, 2);

		// Tapping the second tile's avatar starts ViewProfileActivity with Ben's id in the user_id
		// extra.
		tiles.getChildAt(1).findViewById(R.id.featuredProfileAvatar).performClick();
		Intent profile = shadowOf(app).getNextStartedActivity();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ben.id, profile.getStringExtra("user_id"));

		// Promoting costs 20 coins here: the balance goes from 25 to 5, and featuredUntil moves
		// past now.
		promoteMyProfile(tiles);
		waitFor("the coins to be spent", new Callable<Boolean>() {
			public Boolean call() {
				return app.getDBInt("MY_COIN") == 5;
			}
		});
		assertEquals(5, anna.coins());
		assertTrue(Feeds.featuredUntil(anna) > Backend.now());
	}

	@Test
	public void promotingWithTooFewCoinsOffersTheShop() throws Exception {
		Backend.User anna = givenUser("Anna");
		Backend.put(anna.profile, "is_subscription", true);
		anna.addCoins(5);
		backend.feeds.add(anna, "hello");
		Activity timeline = launchSignedIn(anna);
		// With 5 coins the promotion is refused. A second dialog, the shop offer, follows the
		// confirmation, and its buy button starts ShopActivity while the coins and featuredUntil
		// stay unchanged.
		final Dialog confirm = promoteMyProfile(featuredTiles(timeline, 1));
		waitFor("the shop offer", new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPurchase).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, anna.coins());
		assertEquals(0, Feeds.featuredUntil(anna));
	}

	@Test
	public void aNewPostWithPhotoPlaceAndFeatureHeadsTheTimeline() throws Exception {
		Backend.User anna = givenUser("Anna");
		// Anna has 15 coins; featuring the post costs 10, leaving 5.
		anna.addCoins(15);
		backend.feeds.add(givenUser("Ben"), "older");
		Activity timeline = launchSignedIn(anna);
		ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		waitForPosts(list, "older");
		click(timeline, R.id.buttonWritePost);
		final Activity create = next();
		assertEquals(CreatePostActivity.class, create.getClass());
		// Posting with no text keeps the screen open; the check on shown dialogs further down
		// makes sure this got no alert.
		click(create, R.id.buttonPost);
		assertFalse(create.isFinishing());
		type(create, R.id.postContent, "At the beach");

		// Attaching a photo goes through the gallery and then the crop screen, whose saved result
		// makes attachPhotoLayout visible.
		click(create, R.id.buttonSelectPicture);
		pickFromGallery(create);
		click(create, R.id.attachPhoto);
		Activity crop = next();
		click(crop, R.id.buttonSave);
		returnResult(crop, create);
		assertEquals(View.VISIBLE, create.findViewById(R.id.attachPhotoLayout).getVisibility());

		// The touch on shareFriendLayout is what leaves the post's privacy as Feeds.FRIENDS,
		// checked below.
		touch(create.findViewById(R.id.shareFriendLayout));
		LocationManager places = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(places).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The location is asked for first and the fix at 13.75,100.5 comes after, reaching the
		// post as its location string.
		click(create, R.id.buttonLocation);
		shadowOf(places).simulateLocation(place(13.75, 100.5));
		click(create, R.id.buttonPromote);
		// Once the coin check passes, the promote button's background becomes the promoted glyph,
		// which is waited for before posting.
		final View star = create.findViewById(R.id.buttonPromote);
		waitFor("the coin check", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(star.getBackground()).getCreatedFromResId() == R.drawable.posting_bar_glyph_promoted;
			}
		});
		click(create, R.id.buttonPost);
		waitFor("the post to be sent", new Callable<Boolean>() {
			public Boolean call() {
				return create.isFinishing();
			}
		});
		// The new post follows "older" in the backend list, at index 1.
		Feeds.Post post = backend.feeds.posts.get(1);
		assertEquals("At the beach", post.content);
		assertEquals(Feeds.FRIENDS, post.privacy);
		assertEquals("13.75,100.5", post.location);
		assertTrue(post.featured());
		assertTrue(post.photo.length() > 0);
		assertEquals(5, anna.coins());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertEquals("the empty post got an answer", null, dialog.findViewById(R.id.alertMessage));
		}

		returnResult(create, timeline);
		waitForPosts(list, "At the beach", "older");
		// Back on the timeline the promoted post leads, its card showing "Promoted" under Anna's
		// name.
		assertTrue(textOf(list.getChildAt(0)).contains("Anna\nPromoted\n"));
	}

	@Test
	public void aSubscribersFeaturedPostCostsNothingAndHeadsTheTimeline() throws Exception {
		Backend.User anna = givenUser("Anna");
		// A subscriber with no coins features a post for free: the coins stay at 0 and the post
		// heads the list as promoted. The wait for coin_is_subscription comes before the star is
		// tapped.
		Backend.put(anna.profile, "is_subscription", true);
		backend.feeds.add(givenUser("Ben"), "older");
		Activity timeline = launchSignedIn(anna);
		ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		waitForPosts(list, "older");
		waitFor("the subscription", () -> app.getDBBoolean("coin_is_subscription"));
		click(timeline, R.id.buttonWritePost);
		final Activity create = next();
		type(create, R.id.postContent, "Starred");
		click(create, R.id.buttonPromote);
		click(create, R.id.buttonPost);
		waitFor("the post to be sent", () -> create.isFinishing());
		returnResult(create, timeline);
		waitForPosts(list, "Starred", "older");
		assertTrue(textOf(list.getChildAt(0)).contains("Anna\nPromoted\n"));
		assertEquals(0, anna.coins());
	}

	@Test
	public void featuringAPostWithTooFewCoinsShowsTheBuyOffer() throws Exception {
		Backend.User anna = givenUser("Anna");
		// Without a subscription and with 5 coins, the star opens the subscriber offer; its buy
		// button starts ShopActivity and nothing is charged.
		anna.addCoins(5);
		Activity timeline = launchSignedIn(anna);
		click(timeline, R.id.buttonWritePost);
		Activity create = next();
		click(create, R.id.buttonPromote);
		waitFor("the offer to buy", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog.isShowing() && textOf(dialog.getWindow().getDecorView())
						.contains(app.getString(R.string.FEATURE_SUBSCRIBER_TITLE));
			}
		});
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPurchase).performClick();
		assertEquals(ShopActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(5, anna.coins());
	}

	@Test
	public void aPostShowsCommentsAndLikesThatCanBeChanged() throws Exception {
		final List<String> events = new ArrayList<String>();
		// Collects each backend event as kind, recipient, sender and text. Only the comment and
		// the first like are expected, so deleting the comment and the unlike add none.
		backend.events = new Backend.EventListener() {
			public void event(String kind, Backend.User to, Backend.User from, String contentId, String text) {
				events.add(kind + " " + to.name() + " " + from.name() + " " + text);
			}
		};
		Backend.User anna = givenUser("Anna"), ben = givenUser("Ben"), cara = givenUser("Cara");
		// Anna's post has comments from Ben and Cara and her own like; Ben's trip has Cara's
		// comment and like, so it shows 1 like until Anna likes it.
		final Feeds.Post mine = backend.feeds.add(anna, "mine");
		mine.comments.add(new Feeds.Comment(backend.newId(), ben, "Cool"));
		mine.comments.add(new Feeds.Comment(backend.newId(), cara, "Wow"));
		mine.likes.put(anna.id, Backend.now());
		final Feeds.Post trip = backend.feeds.add(ben, "trip");
		trip.comments.add(new Feeds.Comment(backend.newId(), cara, "Nice"));
		trip.likes.put(cara.id, Backend.now());
		Activity timeline = launchSignedIn(anna);
		final ListView cards = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		waitForPosts(cards, "trip", "mine");

		cards.getChildAt(0).findViewById(R.id.commentCount).performClick();
		Activity view = next();
		assertEquals(ViewFeedActivity.class, view.getClass());
		final ListView rows = (ListView) view.findViewById(R.id.feedLayout);
		waitForRows(rows, "Nice");
		type(view, R.id.textPostComment, "Lovely");
		click(view, R.id.buttonPostComment);
		waitForRows(rows, "Nice", "Lovely");
		assertEquals("Lovely", trip.comments.get(1).content);
		// Deleting asks through a menu, and choose picks the DELETE entry; after it only Cara's
		// comment remains.
		row(rows, "Lovely").findViewById(R.id.buttonDelete).performClick();
		choose(app.getString(R.string.DELETE));
		waitForRows(rows, "Nice");
		assertEquals(1, trip.comments.size());

		// Row 0 of the post screen is the post's header with its like, like-count and report
		// buttons; comment or liker rows follow it.
		final View header = rows.getChildAt(0);
		header.findViewById(R.id.buttonLike).performClick();
		// The like button's listener is back once the answer has arrived, so the wait checks for
		// it.
		waitFor("the like", new Callable<Boolean>() {
			public Boolean call() {
				return header.findViewById(R.id.buttonLike).hasOnClickListeners();
			}
		});
		assertTrue(trip.likes.containsKey(anna.id));
		assertTrue(textOf(header).contains("2 likes\n"));
		header.findViewById(R.id.buttonLike).performClick();
		waitFor("the unlike", new Callable<Boolean>() {
			public Boolean call() {
				return header.findViewById(R.id.buttonLike).hasOnClickListeners();
			}
		});
		assertFalse(trip.likes.containsKey(anna.id));
		assertTrue(textOf(header).contains("1 like\n"));
		assertEquals(Arrays.asList("comment Ben Anna Lovely", "like Ben Anna null"), events);

		// The like count switches the rows to the likers, each containing "Bangkok", with Cara's
		// row first.
		header.findViewById(R.id.likeCount).performClick();
		waitForRows(rows, "Bangkok");
		assertTrue(textOf(rows.getChildAt(1)).contains("Cara\n"));

		// Marking as spam adds one report to the trip on the backend.
		header.findViewById(R.id.buttonReport).performClick();
		choose(app.getString(R.string.REPORT_MARK_AS_SPAM));
		waitFor("the report", new Callable<Boolean>() {
			public Boolean call() {
				return trip.reports.size() == 1;
			}
		});

		click(view, R.id.buttonBack);
		cards.getChildAt(1).findViewById(R.id.commentCount).performClick();
		final Activity own = next();
		final ListView ownRows = (ListView) own.findViewById(R.id.feedLayout);
		// On my post I delete the others' comments, each before any answer comes.
		waitForRows(ownRows, "Cool", "Wow");
		// popupList takes the menu just shown, and its item 0 confirms the delete.
		for (String text : new String[] { "Cool", "Wow" }) {
			View delete = row(ownRows, text).findViewById(R.id.buttonDelete);
			assertEquals(View.VISIBLE, delete.getVisibility());
			delete.performClick();
			ListView menu = popupList();
			menu.performItemClick(menu.getAdapter().getView(0, null, menu), 0, 0);
		}
		// Only the header left means both comments are gone, matched by an empty comment list on
		// the backend.
		waitForRows(ownRows);
		assertTrue(mine.comments.isEmpty());
		// My own like has no delete button, and my name there opens nothing.
		ownRows.getChildAt(0).findViewById(R.id.likeCount).performClick();
		waitForRows(ownRows, "Bangkok");
		assertEquals(View.GONE, ownRows.getChildAt(1).findViewById(R.id.buttonDelete).getVisibility());
		ownRows.getChildAt(1).findViewById(R.id.textOwnerName).performClick();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
		// On her own post the report button offers DELETE_POST, which ends the screen and removes
		// the post from the backend.
		ownRows.getChildAt(0).findViewById(R.id.buttonReport).performClick();
		choose(app.getString(R.string.DELETE_POST));
		waitFor("the post to go", new Callable<Boolean>() {
			public Boolean call() {
				return own.isFinishing();
			}
		});
		assertFalse(backend.feeds.posts.contains(mine));
	}

	@Test
	public void aLikeListTheBackendFailsToSendSaysSo() throws Exception {
		// The api_like GET handler throws, so opening the like list shows the WRONG_SERVER dialog.
		Backend.User ben = givenUser("Ben");
		backend.feeds.add(ben, "trip").likes.put(ben.id, Backend.now());
		backend.on("api_like", "GET", new Backend.Handler() {
			public JSONObject handle(Backend.Request r) throws Exception {
				throw new Exception("the like list is down");
			}
		});
		Activity timeline = launchSignedIn(givenUser("Anna"));
		ListView cards = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		waitForPosts(cards, "trip");
		cards.getChildAt(0).findViewById(R.id.commentCount).performClick();
		Activity view = next();
		final ListView rows = (ListView) view.findViewById(R.id.feedLayout);
		waitFor("the post", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() > 0;
			}
		});
		rows.getChildAt(0).findViewById(R.id.likeCount).performClick();
		waitForDialog(app.getString(R.string.WRONG_SERVER));
	}

	@Test
	public void aPostPhotoShowsFullScreenAndSaves() throws Exception {
		// External storage is mounted so the photo can be saved; the file count taken before the
		// long press lets the wait spot the one new file.
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Backend.User ben = givenUser("Ben");
		backend.feeds.add(ben, "sunset").photo = backend.saveImage(jpeg(40, 30, Color.RED));
		Activity timeline = launchSignedIn(givenUser("Anna"));
		ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		waitForPosts(list, "sunset");
		list.getChildAt(0).findViewById(R.id.postImage).performClick();
		Activity full = next();
		assertEquals(ImageFullscreenActivity.class, full.getClass());
		assertEquals("sunset", textOf(full.findViewById(R.id.message)).trim());
		final ViewPager pager = (ViewPager) full.findViewById(R.id.hackyViewPager);
		assertEquals(1, pager.getAdapter().getCount());
		waitFor("the photo", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getChildCount() == 1 && ((android.widget.ImageView) pager.getChildAt(0)).getDrawable() != null;
			}
		});
		final File saved = FileCache.getAvalablePath(app);
		final int before = saved.exists() ? saved.list().length : 0;
		// A long press opens a list dialog whose first item saves the photo into
		// FileCache.getAvalablePath.
		pager.getChildAt(0).performLongClick();
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
		waitFor("the saved photo", new Callable<Boolean>() {
			public Boolean call() {
				String[] names = saved.list();
				return names != null && names.length == before + 1;
			}
		});
	}

	// ------------------------------------------------------------------ helpers

	/** Picks the one photo of the gallery's one album, as a user taps them. */
	private void pickFromGallery(Activity create) throws Exception {
		// Clears the Gallery's photos, adds one 40 by 30 green image and creates the provider
		// under the media authority before the gallery screen is taken.
		Gallery.photos.clear();
		Gallery.add(app, 40, 30, Color.GREEN);
		Robolectric.buildContentProvider(Gallery.class).create("media");
		Activity gallery = next();
		// Opens the one album and taps its first photo; returning the gallery's result hands the
		// pick to the create screen.
		openAlbum(gallery).performItemClick(null, 0, 0);
		returnResult(gallery, create);
	}

	/**
	 * Waits until the strip's tile layout holds exactly count tiles, then returns that layout.
	 */
	private ViewGroup featuredTiles(Activity timeline, final int count) {
		final ViewPager pager = (ViewPager) timeline.findViewById(R.id.viewpagerFeaturedProfile);
		waitFor("the featured profiles", new Callable<Boolean>() {
			public Boolean call() {
				View tiles = pager.findViewById(R.id.featuredItemListLayout);
				return tiles != null && ((ViewGroup) tiles).getChildCount() == count;
			}
		});
		return (ViewGroup) pager.findViewById(R.id.featuredItemListLayout);
	}

	/** Taps my own tile and confirms; returns the confirmation dialog. */
	private Dialog promoteMyProfile(ViewGroup tiles) {
		// Waits for the app to know of the subscription first. Tile 0's featuredFont then opens
		// the confirmation, whose text must contain FEATURE_PROFILE_MESSAGE before buttonPurchase
		// is pressed.
		waitFor("the subscription", new Callable<Boolean>() {
			public Boolean call() {
				return app.getDBBoolean("coin_is_subscription");
			}
		});
		tiles.getChildAt(0).findViewById(R.id.featuredFont).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(textOf(confirm.getWindow().getDecorView()).contains(app.getString(R.string.FEATURE_PROFILE_MESSAGE)));
		confirm.findViewById(R.id.buttonPurchase).performClick();
		return confirm;
	}

	/** Opens the filter dialog and taps one of its choices. */
	private void filter(Activity timeline, int choice) {
		click(timeline, R.id.showFilter);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(choice).performClick();
		idle();
	}

	/** Waits until the list holds exactly these posts, in this order. */
	private void waitForPosts(final ListView list, String... contents) {
		// Reads every adapter item's content, not only the laid-out children, so posts beyond the
		// screen still count; a failed wait reports what was last shown.
		final List<String> expected = Arrays.asList(contents);
		final List<String> shown = new ArrayList<String>();
		try {
			waitFor("posts " + expected, new Callable<Boolean>() {
				public Boolean call() {
					shown.clear();
					for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
						shown.add(((FeedItem) list.getAdapter().getItem(i)).getContent());
					}
					return shown.equals(expected) && list.getChildCount() > 0;
				}
			});
		} catch (AssertionError e) {
			throw new AssertionError("shown " + shown, e);
		}
	}

	/** Waits until the post's rows after its header show these texts, in this order. */
	private void waitForRows(final ListView rows, final String... texts) {
		waitFor("rows " + Arrays.asList(texts), new Callable<Boolean>() {
			public Boolean call() {
				// Child 0 is the header, so there must be exactly one more child than texts, each
				// text contained in its row in order.
				if (rows.getChildCount() != texts.length + 1) {
					return false;
				}
				for (int i = 0; i < texts.length; i++) {
					if (!textOf(rows.getChildAt(i + 1)).contains(texts[i])) {
						return false;
					}
				}
				return true;
			}
		});
	}

	private static View row(ListView rows, String text) {
		// Starts at 1 to skip the header row.
		for (int i = 1; i < rows.getChildCount(); i++) {
			if (textOf(rows.getChildAt(i)).contains(text)) {
				return rows.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static void touch(View view) {
		// Sends a down and then an up at (1,1) with the same time, a tap given as raw touch events
		// instead of performClick.
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
	}
}
