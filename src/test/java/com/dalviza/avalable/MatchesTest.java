/*
 * Robolectric tests that drive the matches, nearby, visitors, blocked-users and achievements
 * screens against the local backend, seeded through Backend.User objects. Each test first builds
 * users and profile fields, signs in and opens a screen from the side menu through fromMenu. It
 * then polls with waitFor until the asynchronous load lands, and asserts on views, on started
 * intents or on the backend's user state. The helper user seeds matching answers and birthdates,
 * and view records a profile visit the visitors screen later reads.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.dalviza.avalable.adapter.MatchesAdapter;
import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.InviteFriendActivity;
import com.dalviza.avalable.ui.activity.m.UpdateProfileActivity;
import com.dalviza.avalable.ui.activity.m.VerifyActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.n.AchievementActivity;
import com.dalviza.avalable.ui.activity.n.BlockedActivity;
import com.dalviza.avalable.ui.activity.n.MatchesActivity;
import com.dalviza.avalable.ui.activity.n.NearbyActivity;
import com.dalviza.avalable.ui.activity.n.VisitorsActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

public class MatchesTest extends AppRun {

	/** Opens a screen of the side menu from the timeline. */
	private Activity fromMenu(Backend.User me, int item) {
		// The item is clicked on the timeline that sign-in lands on, and the activity next() hands
		// back afterwards is returned, so the item must start a screen.
		click(launchSignedIn(me), item);
		return next();
	}

	private Backend.User user(String name, String answers, int age) {
		Backend.User user = givenUser(name);
		Backend.put(user.profile, "user_matching_answers", answers);
		// An age of zero or less leaves the birthdate unset, as the filler users below need.
		if (age > 0) {
			// The arithmetic works in seconds and adds half a year to the age, so the computed age
			// falls mid-year and can't round into a neighbouring age. For 40 this is 40.5 * 365.25
			// * 86400 = 1,278,082,800 seconds before now, and the long cast drops any fraction.
			Backend.put(user.profile, "user_birthdate", Backend.now() - (long) ((age + 0.5) * 365.25 * 24 * 3600));
		}
		return user;
	}

	@Test
	public void matchesShowScoresInPagesFilterAndOfferTheShopForMore() {
		Backend.User anna = givenUser("Anna");
		anna.addCoins(10);
		user("Ben", "A,B,A,B,A", 40);
		user("Cleo", "A,B,A,B,B", 22);
		// Eight filler users with every answer flipped from Ben's and no birthdate bring the
		// results to ten and pad them past the first page.
		for (int i = 0; i < 8; i++) {
			user("Fill" + i, "B,A,B,A,B", 0);
		}
		Activity matches = fromMenu(anna, R.id.leftMenuMatches);
		assertEquals(MatchesActivity.class, matches.getClass());
		final ViewPager pager = (ViewPager) matches.findViewById(R.id.viewpagerMatches);
		// The pager has no adapter until the first page's answer arrives, so a null adapter means
		// the screen is still loading.
		waitFor("the first page", new Callable<Boolean>() {
			public Boolean call() {
				return pager.getAdapter() != null;
			}
		});
		View first = ((MatchesAdapter) pager.getAdapter()).getView(0);
		assertEquals("Ben", textOf(first.findViewById(R.id.textName)).trim());
		assertEquals("100%", textOf(first.findViewById(R.id.textMatchesScore)).trim());

		// Page 2 costs coins: the 10 coins pay for it.
		pager.setCurrentItem(1);
		waitFor("the second page", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter's count reaching 3 is taken as the sign that the paid second page
				// was added.
				return pager.getAdapter().getCount() == 3;
			}
		});
		assertEquals("Fill7", textOf(((MatchesAdapter) pager.getAdapter()).getView(1).findViewById(R.id.textName)).trim());
		// Zero coins left shows that page 2 cost all 10 coins.
		assertEquals(0, anna.coins());

		// Page 3 with no coins left: the backend refuses and the app offers the shop.
		pager.setCurrentItem(2);
		waitFor("the shop offer", new Callable<Boolean>() {
			public Boolean call() {
				return dialogText().contains("more matches");
			}
		});
		// OK on the offer must start the shop screen.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		assertEquals(ShopActivity.class.getName(), started().getComponent().getClassName());

		click(matches, R.id.buttonFilter);
		// The filter item at index 1 narrows by age: Cleo, aged 22, then heads the list, while Ben
		// is 40 and the fillers have no birthdate.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor("the age group's best match", new Callable<Boolean>() {
			public Boolean call() {
				return textOf(((MatchesAdapter) pager.getAdapter()).getView(0).findViewById(R.id.textName)).equals("Cleo\n");
			}
		});
		// The backend's stored matches page stays at 2 after the refused third page and the
		// filtered reload.
		assertEquals(2, anna.profile.optInt("user_matches_page"));
	}

	@Test
	public void nearbyListsAndMapsPeopleNearMe() {
		Backend.User anna = givenUser("Anna");
		Backend.User ben = givenUser("Ben");
		Backend.User carl = givenUser("Carl");
		for (Backend.User user : new Backend.User[] { anna, ben, carl }) {
			// All three get a 40x40 transparent JPEG that the backend stores and serves as their
			// profile image.
			Backend.put(user.profile, "user_image_profile", backend.saveImage(jpeg(40, 40, Color.TRANSPARENT)));
		}
		// Ben sits a hundredth of a degree from the device fix set below, and Carl is several
		// degrees away.
		Backend.put(ben.profile, "user_latitude", "13.76");
		Backend.put(ben.profile, "user_longtitude", "100.51");
		// Dana is nearest, and her photo can't be had.
		Backend.User dana = givenUser("Dana");
		Backend.put(dana.profile, "user_image_profile", backend.baseUrl + "/img/gone");
		Backend.put(dana.profile, "user_latitude", "13.755");
		Backend.put(dana.profile, "user_longtitude", "100.505");
		Backend.put(carl.profile, "user_latitude", "18.79");
		Backend.put(carl.profile, "user_longtitude", "98.98");
		// Without granted location permissions and a last known GPS fix the screen has no
		// position; the next test covers that case.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, place(13.75, 100.50));

		Activity nearby = fromMenu(anna, R.id.leftMenuNearby);
		assertEquals(NearbyActivity.class, nearby.getClass());
		final ListView list = (ListView) nearby.findViewById(R.id.nearbyListLayout);
		final GoogleMap map = ((MapFragment) nearby.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// The wait's label names two markers, Ben's and the signed-in user's own, so Dana, whose
		// photo fails to load, has none, and Carl is out of range.
		waitFor("Ben's marker and mine", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && map.getMarkers().size() == 2;
			}
		});
		// The list holds two people, Dana and Ben, and leaves Carl out.
		assertEquals(2, list.getAdapter().getCount());
		// The device fix is written back into Anna's profile as text.
		assertEquals("13.75", anna.profile.optString("user_latitude"));
		String titles = "";
		for (MarkerOptions marker : map.getMarkers()) {
			// Collects every marker as title@latitude so that a failed assertion prints them all.
			titles += marker.getTitle() + "@" + marker.getPosition().latitude + " ";
		}
		assertTrue(titles, titles.contains("Ben@13.76"));

		waitForText(list, "Ben");
		// Row 0 is Dana, the nearest, so Ben is row 1; tapping his name must open his profile with
		// his id.
		list.getChildAt(1).findViewById(R.id.textName).performClick();
		Intent profile = started();
		assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(ben.id, profile.getStringExtra("user_id"));
	}

	@Test
	public void nearbyWithNoKnownPositionStopsLoading() {
		Activity nearby = fromMenu(givenUser("Anna"), R.id.leftMenuNearby);
		assertEquals(NearbyActivity.class, nearby.getClass());
		// No location is set up here, so the wait passes only once no shown dialog is still
		// showing, that is, once the loading dialog has closed.
		waitFor("the loading to end", new Callable<Boolean>() {
			public Boolean call() {
				for (Dialog dialog : ShadowDialog.getShownDialogs()) {
					if (dialog.isShowing()) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** The viewer opens the user's profile, as the profile screen asks for it. */
	private void view(Backend.User viewer, Backend.User user) throws Exception {
		// Signing in first gives the viewer a fresh token, which the direct HTTP request to the
		// profile endpoint then carries, and that request records the visit.
		backend.signIn(viewer);
		URL url = new URL(backend.baseUrl + app.getString(R.string.api_user_profile) + "?auth_token=" + viewer.token
				+ "&user_id=" + user.id);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		assertEquals(200, connection.getResponseCode());
		connection.disconnect();
	}

	@Test
	public void visitorsShowsTwoToANonSubscriberAndOffersTheShop() throws Exception {
		Backend.User anna = givenUser("Anna");
		// Visits are made in the order Ben, Cleo, Dan; a non-subscriber sees only the latest two,
		// and the banner counts the hidden one as 1 more.
		for (String name : new String[] { "Ben", "Cleo", "Dan" }) {
			view(givenUser(name), anna);
		}
		Activity visitors = fromMenu(anna, R.id.leftMenuVisitorsButton);
		assertEquals(VisitorsActivity.class, visitors.getClass());
		View banner = visitors.findViewById(R.id.unSubscriberFrameLayout);
		waitForText(banner, "1 more");
		ListView list = (ListView) visitors.findViewById(R.id.visitorsListView);
		assertEquals(2, list.getAdapter().getCount());
		waitForText(list, "Dan");
		assertFalse(textOf(list).contains("Ben"));

		banner.performClick();
		// The returned text is dropped; the call is there so the banner's dialog is up before its
		// purchase button is looked up.
		dialogText();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPurchase).performClick();
		assertEquals(ShopActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void blockedUsersListsAndUnblocks() {
		final Backend.User anna = givenUser("Anna");
		final Backend.User ben = givenUser("Ben");
		// Blocks go straight into Anna's backend map, keyed by user id with the time as value.
		anna.blocked.put(ben.id, Backend.now());
		anna.blocked.put(givenUser("Cleo").id, Backend.now());
		anna.blocked.put(givenUser("Dora").id, Backend.now());
		Activity settings = fromMenu(anna, R.id.leftMenuSetting);
		click(settings, R.id.buttonBlockUser);
		Activity blocked = next();
		assertEquals(BlockedActivity.class, blocked.getClass());
		final ListView list = (ListView) blocked.findViewById(R.id.blockedUserListView);
		waitForText(list, "Dora");
		// Ben, blocked first, heads the list.
		assertTrue(textOf(list).startsWith("Ben"));

		// A tap on each row before any answer comes.
		for (int i = 0; i < 3; i++) {
			list.getChildAt(i).findViewById(R.id.buttonUnblock).performClick();
		}
		// All three unblock requests were sent before any reply, so the list must still empty and
		// the backend map lose every entry; no tap may be lost to another's reply.
		waitFor("all unblocked", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 0;
			}
		});
		assertFalse(anna.blocked.containsKey(ben.id));
		assertEquals(0, anna.blocked.size());
	}

	@Test
	public void achievementsListDoneFlagsCoinsAndStartTheirActions() {
		Backend.User anna = givenUser("Anna");
		// Only one achievement counts as done in the title below, and it is worth 20 coins.
		Backend.put(anna.profile, "user_verified_profile_status", 2);
		Activity timeline = launchSignedIn(anna);
		// Her answers were since dropped, so the match test is to do again.
		Backend.put(anna.profile, "user_matching_answers", "");
		click(timeline, R.id.leftMenuGames);
		Activity board = next();
		assertEquals(AchievementActivity.class, board.getClass());
		final LinearLayout rows = (LinearLayout) board.findViewById(R.id.achievementsListView);
		waitFor("the achievements", new Callable<Boolean>() {
			public Boolean call() {
				// Rows are read by position below, so all nine must be present first.
				return rows.getChildCount() == 9;
			}
		});
		assertEquals("1 of 8 achievements done · 20 coins", textOf(board.findViewById(R.id.achievementsTitle)).trim());
		// Row 2 is the profile achievement and row 1 the match test, and both actions open the
		// profile editor.
		View profileRow = rows.getChildAt(2);
		assertTrue(textOf(profileRow).contains("Complete profile"));

		profileRow.findViewById(R.id.buttonAction).performClick();
		assertEquals(UpdateProfileActivity.class.getName(), started().getComponent().getClassName());
		View matchTestRow = rows.getChildAt(1);
		assertTrue(textOf(matchTestRow).contains("Match test"));
		matchTestRow.findViewById(R.id.buttonAction).performClick();
		assertEquals(UpdateProfileActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void aRefusedBoardSaysWhy() {
		Backend.User anna = givenUser("Anna");
		Activity timeline = launchSignedIn(anna);
		// Anna signs in on another phone, so the backend refuses this one's token.
		backend.signIn(anna);
		click(timeline, R.id.leftMenuGames);
		assertEquals(AchievementActivity.class, next().getClass());
		// The board still opens and only shows the sign-in message once its request fails on the
		// old token.
		waitForDialog("Please sign in again.");
	}

	@Test
	public void backFromAScreenTheBoardOpenedAfterTheInvitesReturnsToTheBoard() {
		Activity board = fromMenu(givenUser("Anna"), R.id.leftMenuGames);
		final LinearLayout rows = (LinearLayout) board.findViewById(R.id.achievementsListView);
		waitFor("the achievements", new Callable<Boolean>() {
			public Boolean call() {
				return rows.getChildCount() == 9;
			}
		});
		// Row 4 opens the invite screen and row 3 the verify screen. After backing out of invites,
		// closing the verify screen must start the board again.
		rows.getChildAt(4).findViewById(R.id.buttonAction).performClick();
		Activity invite = next();
		assertEquals(InviteFriendActivity.class, invite.getClass());
		click(invite, R.id.buttonBack);
		rows.getChildAt(3).findViewById(R.id.buttonAction).performClick();
		Activity verify = next();
		assertEquals(VerifyActivity.class, verify.getClass());
		click(verify, R.id.buttonClose);
		// The activity started by closing the verify screen must be the board.
		assertEquals(AchievementActivity.class.getName(), started().getComponent().getClassName());
	}
}
