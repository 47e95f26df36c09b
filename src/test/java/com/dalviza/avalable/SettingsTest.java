/*
 * Drives the settings, about, what's-new, menu-banner and sign-in screens through taps under
 * Robolectric, using helpers inherited from AppRun. Each test first seeds a user in the test
 * backend, and then opens screens the way a user does. It picks up each started activity with
 * next(). Afterwards it asserts on the user's profile JSON, on the backend's records or on the
 * intents the app started. Saves run asynchronously, so results the app writes later are awaited
 * with waitFor rather than read straight away.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.view.View;
import android.webkit.WebView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.backend.Settings;
import com.dalviza.avalable.database.CacheDB;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.SigninActivity;
import com.dalviza.avalable.ui.activity.n.AboutActivity;
import com.dalviza.avalable.ui.activity.n.BlockedActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.ReleasedNewActivity;
import com.dalviza.avalable.ui.activity.n.SettingActivity;
import com.dalviza.avalable.ui.activity.n.SettingWebViewActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Settings, about, what's new, the menu's offline-dates banner and the position sign-in sends. */
public class SettingsTest extends AppRun {

	/** Signs the user in and opens the settings from the menu, as a user does. */
	private Activity openSettings(Backend.User user) {
		Activity timeline = launchSignedIn(user);
		// The home button opens the left menu, and the settings entry in that menu starts the
		// settings screen.
		click(timeline, R.id.buttonHome);
		click(timeline, R.id.leftMenuSetting);
		Activity settings = next();
		// Checking the class here makes a wrong tap fail at once, before later asserts run against
		// the wrong screen.
		assertEquals(SettingActivity.class, settings.getClass());
		return settings;
	}

	private static int backgroundOf(Activity activity, int id) {
		// The switches show their state only through their background, so the drawable resource
		// the background came from tells on from off.
		return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
	}

	/** Taps OK on the confirmation the last tap opened. */
	private void confirm() {
		dialogText();
		// The OK tap goes to the latest dialog Robolectric recorded, so it must come right after
		// the tap that opened the confirmation.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		// Runs the queued work the OK handler posted, so the caller's asserts see its effects.
		idle();
	}

	@Test
	public void switchesShowTheStoredSettingsAndSaveAToggle() {
		final Backend.User anna = givenUser("Anna");
		Backend.put(anna.profile, "user_notification_chat_message", true);
		Backend.put(anna.profile, "is_email_matches", true);
		Activity settings = openSettings(anna);
		assertEquals(R.drawable.switch_on, backgroundOf(settings, R.id.buttonNotiChat));
		assertEquals(R.drawable.switch_on, backgroundOf(settings, R.id.buttonENotiMatches));
		// Keys never stored in the profile show as off.
		assertEquals(R.drawable.switch_off, backgroundOf(settings, R.id.buttonENotiLikeOnPost));
		assertEquals(R.drawable.switch_off, backgroundOf(settings, R.id.buttonNotiFriendReq));

		click(settings, R.id.buttonNotiFriendReq);
		// The toggle is saved asynchronously, so the test polls the profile until the
		// friend-request flag turns true.
		waitFor("the settings to be saved", new Callable<Boolean>() {
			public Boolean call() {
				return anna.profile.optBoolean("user_notification_friend_request");
			}
		});
		// These checks show the save kept the other flags: optBoolean gives false for the missing
		// is_email_like key.
		assertTrue(anna.profile.optBoolean("user_notification_chat_message"));
		assertTrue(anna.profile.optBoolean("is_email_matches"));
		assertFalse(anna.profile.optBoolean("is_email_like"));
		// The next start shows what was saved.
		assertEquals(R.drawable.switch_on, backgroundOf(openSettings(anna), R.id.buttonNotiFriendReq));
	}

	@Test
	public void settingsOpenBlockedUsersAboutTermsAndPrivacy() {
		Activity settings = openSettings(givenUser("Anna"));
		click(settings, R.id.buttonBlockUser);
		assertEquals(BlockedActivity.class, next().getClass());

		click(settings, R.id.buttonAbout);
		Activity about = next();
		assertEquals(AboutActivity.class, about.getClass());
		// The about screen shows the version and credit line from the app's resources.
		assertTrue(shows(about, "1.0\nCreated by the Avalable team"));

		click(settings, R.id.buttonTerms);
		Activity terms = next();
		assertEquals(SettingWebViewActivity.class, terms.getClass());
		assertTrue(shows(terms, "Terms of service"));
		// The shadow WebView records the last URL it was given, which must be the terms URL from
		// the string resources.
		assertEquals(app.getString(R.string.avalable_terms), shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl());

		click(settings, R.id.buttonPrivacy);
		Activity privacy = next();
		assertTrue(shows(privacy, "Privacy policy"));
		assertEquals(app.getString(R.string.avalable_privacy), shadowOf((WebView) privacy.findViewById(R.id.webView)).getLastLoadedUrl());
	}

	@Test
	public void clearCacheEmptiesTheImageCachesAndTheCacheDatabase() {
		Activity settings = openSettings(givenUser("Anna"));
		final String avatar = app.getMyProfile().getProfileImageUrl();
		final ImageLoader images = ImageLoader.getInstance();
		// The menu's avatar has to reach both the memory cache and the disc cache first, or
		// clearing would prove nothing.
		waitFor("the menu's avatar to be cached", new Callable<Boolean>() {
			public Boolean call() {
				return !images.getMemoryCache().keys().isEmpty() && images.getDiscCache().get(avatar).exists();
			}
		});
		// What the nearby screen keeps, stored and then stored again.
		CacheDB cache = DBHelper.getDBHelper(app).cacheDB();
		assertTrue(cache.setCache("nearby", "{}", 60));
		// Storing the same key a second time still returns true, so the cache holds a replaced
		// entry rather than refusing it.
		assertTrue(cache.setCache("nearby", "{}", 60));

		click(settings, R.id.buttonClearCache);
		confirm();
		assertTrue(images.getMemoryCache().keys().isEmpty());
		assertFalse(images.getDiscCache().get(avatar).exists());
		// After clearing, the entry reads back as null, and clearAll on the emptied cache still
		// reports success.
		assertNull(cache.getCacheValue("nearby", 60));
		assertTrue(cache.clearAll());
	}

	@Test
	public void deleteAccountRemovesTheUserAndLogsOut() {
		Backend.User anna = givenUser("Anna");
		Activity settings = openSettings(anna);
		click(settings, R.id.buttonDeleteAccount);
		confirm();
		// Deleting the account ends the session and returns to the walkthrough.
		assertEquals(WalkthroughActivity.class, next().getClass());
		// The user is gone both by id and by email.
		assertNull(backend.findUser(anna.id));
		assertNull(backend.findByEmail(anna.email));
	}

	@Test
	public void deleteAccountTheBackendRefusesSaysSo() {
		Backend.User anna = givenUser("Anna");
		Activity settings = openSettings(anna);
		backend.signIn(anna); // she signed in elsewhere since, which ends this session
		click(settings, R.id.buttonDeleteAccount);
		confirm();
		// The refusal is shown in a dialog, while the settings screen stays open and the user is
		// kept.
		waitForDialog("Please sign in again.");
		assertFalse(settings.isFinishing());
		assertEquals(anna, backend.findUser(anna.id));
	}

	@Test
	public void whatsNewShowsWhenTheBackendNamesANewerVersion() {
		Backend.User anna = givenUser("Anna");
		assertEquals(PublicTimelineActivity.class, launchSignedIn(anna).getClass());
		// With no newer version named, the first launch starts nothing beyond the timeline.
		assertNull(shadowOf(app).getNextStartedActivity());

		// Naming a version above the app's "1.0" is what makes the what's-new screen appear.
		Settings.appVersion = "2.0";
		// The answer comes before the launcher's own onResume or before the next screen's.
		Activity whatsNew = launch();
		// Skips whatever screens start first, because the what's-new screen can come after the
		// launcher's next screen.
		while (!(whatsNew instanceof ReleasedNewActivity)) {
			whatsNew = next();
		}
		assertTrue(shows(whatsNew, "A new version is available."));
	}

	@Test
	public void menuShowsTheOfflineDatesBannerAndOpensItsLink() {
		String link = backend.baseUrl + "/offline-dates";
		// Registers a banner image and its link with the backend before launch, so the menu can
		// load them.
		Settings.setBanner(backend, new byte[] { 1, 2, 3 }, link);
		final Activity timeline = launchSignedIn(givenUser("Anna"));
		click(timeline, R.id.buttonHome);
		// The banner layout only becomes visible once the menu has fetched the banner.
		waitFor("the banner in the menu", new Callable<Boolean>() {
			public Boolean call() {
				return timeline.findViewById(R.id.leftMenuOfflineDatesLayout).getVisibility() == View.VISIBLE;
			}
		});
		click(timeline, R.id.leftMenuOfflineDates);
		// Tapping the banner opens the link in another app through a view intent, not inside this
		// app.
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals(link, opened.getDataString());
	}

	@Test
	public void signInSendsThePositionTheLocationManagerHolds() {
		Backend.User anna = givenUser("Anna");
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS is enabled and given a last known fix before sign-in, so sign-in has a position to
		// send.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, place(13.75, 100.5));

		click(launch(), R.id.buttonLogin);
		Activity signIn = next();
		assertEquals(SigninActivity.class, signIn.getClass());
		type(signIn, R.id.textEmail, anna.email);
		type(signIn, R.id.textPassword, "secret");
		click(signIn, R.id.buttonLogin);
		assertEquals(PublicTimelineActivity.class, next().getClass());
		// The profile key is spelled user_longtitude in the stored data; a 1e-9 tolerance compares
		// the doubles exactly enough.
		assertEquals(13.75, anna.profile.optDouble("user_latitude"), 1e-9);
		assertEquals(100.5, anna.profile.optDouble("user_longtitude"), 1e-9);
	}

	@Test
	public void gpsUpdatesGoOnWhenTheProviderSaysItIsAvailable() {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(launch(), R.id.buttonLogin);
		assertEquals(SigninActivity.class, next().getClass());
		// Opening the sign-in screen registers a GPS listener, and the first one is taken.
		LocationListener gps = shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
		gps.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null);
		// Reporting the provider as available must leave that listener registered.
		assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).contains(gps));
	}
}
