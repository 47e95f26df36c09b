/*
 * Drives sign-up, sign-in, the match test, launching with stored credentials and log-out through
 * the real screens. Each test types into and clicks views, follows each started screen with
 * next(), then checks the backend's stored user and the app's saved keys. The private helpers fill
 * the account form, run the camera, gallery and crop screens, and move through the match test
 * pager.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.dalviza.avalable.backend.Accounts;
import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.background.PubnubService;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.CreateProfileActivity;
import com.dalviza.avalable.ui.activity.m.MatchTestActivity;
import com.dalviza.avalable.ui.activity.m.PhotoGalleryActivity;
import com.dalviza.avalable.ui.activity.m.ReCreateProfileActivity;
import com.dalviza.avalable.ui.activity.n.LoadingActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

public class AccountsTest extends AppRun {

	@Test
	public void createAccountWithEmailThenTakeTheMatchTest() throws Exception {
		createAccount("Malee", "Malee@Example.com", "pass1");
		final Activity profile = next();
		assertEquals(CreateProfileActivity.class, profile.getClass());
		// The profile screen fills its form after it opens. The test waits until the username
		// field shows the name typed at sign-up, then types over the other fields.
		waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return textOf(profile.findViewById(R.id.textUsername)).contains("Malee");
			}
		});
		type(profile, R.id.textName, "Malee Sri");
		type(profile, R.id.textCity, "Chiang Mai");
		type(profile, R.id.textStatusUpdate, "Hello there");
		click(profile, R.id.textGender);
		choose("Female");
		click(profile, R.id.textLookingFor);
		choose("Male");
		click(profile, R.id.textDOB);
		// The date of birth comes from a dialog of three number pickers; the values set here are
		// checked below as 17/05/1990.
		Dialog date = ShadowDialog.getLatestDialog();
		((NumberPicker) date.findViewById(R.id.years)).setValue(1990);
		((NumberPicker) date.findViewById(R.id.month)).setValue(5);
		((NumberPicker) date.findViewById(R.id.day)).setValue(17);
		date.findViewById(R.id.buttonOK).performClick();
		pickPhoto(profile, R.id.buttonSetPicture);
		pickPhoto(profile, R.id.buttonSetCover);
		click(profile, R.id.buttonSubmit);

		Activity test = next();
		assertEquals(MatchTestActivity.class, test.getClass());
		Backend.User user = backend.findByEmail("malee@example.com");
		assertEquals("Malee", user.name());
		assertEquals("Malee Sri", user.profile.getString("user_full_name"));
		assertEquals("Chiang Mai", user.profile.getString("user_city"));
		assertEquals("Hello there", user.profile.getString("user_status_msg"));
		assertEquals("2", user.profile.getString("user_gender"));
		assertTrue(user.profile.getString("user_image_profile").contains("/img/"));
		assertTrue(user.profile.getString("user_image_cover").contains("/img/"));
		// The birth date is stored as whole seconds since the epoch. The parse gives midnight of
		// 17 May 1990 in the default time zone in milliseconds; that is divided by 1000 and
		// compared as a string.
		assertEquals(String.valueOf(new java.text.SimpleDateFormat("dd/MM/yyyy").parse("17/05/1990").getTime() / 1000),
				user.profile.getString("user_birthdate"));
	}

	@Test
	public void theProfileFormCanBeLeftBeforeItIsFilledIn() {
		createAccount("Malee", "malee@example.com", "pass1");
		Activity profile = next();
		assertEquals(CreateProfileActivity.class, profile.getClass());
		// left before the form is bound, 300 ms after the screen opens
		profile.finish();
		assertTrue(profile.isFinishing());
	}

	@Test
	public void aTakenEmailSignsInWithItsPassword() {
		givenUser("Anna");
		// Signing up with an e-mail that already has an account, together with that account's
		// password, signs that account in. No second user is created.
		createAccount("Annie", "anna@example.com", "secret");
		assertEquals(PublicTimelineActivity.class, next().getClass());
		assertEquals(1, backend.users.size());
		assertEquals(backend.findByEmail("anna@example.com").id, app.getDBString("user_id"));
	}

	@Test
	public void aBadEmailOrEmptyPasswordShowsTheFormsMessages() {
		Activity account = createAccount("Annie", "anna.example.com", "");
		assertTrue(ShadowToast.showedToast(account.getString(R.string.fail_email_invalid)));
		assertTrue(ShadowToast.showedToast(account.getString(R.string.fail_password_invalid)));
		assertEquals(View.VISIBLE, account.findViewById(R.id.imageEmailError).getVisibility());
		assertEquals(View.VISIBLE, account.findViewById(R.id.imagePasswordError).getVisibility());
		assertEquals(View.GONE, account.findViewById(R.id.imageUsernameError).getVisibility());
		// A second of the main thread's clock passes so that delayed work could run; still no
		// screen is started and no account is made.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertNull(shadowOf(app).getNextStartedActivity());
		assertTrue(backend.users.isEmpty());
	}

	@Test
	public void theMatchTestSavesTheAnswersAndOpensTheTimeline() throws Exception {
		Backend.User user = givenUser("Anna");
		// An empty answer string makes the signed-in launch open the match test instead of the
		// timeline.
		Backend.put(user.profile, "user_matching_answers", "");
		Activity test = launchSignedIn(user);
		assertEquals(MatchTestActivity.class, test.getClass());
		answerMatchTest(test, "ABBAB");
		assertEquals(PublicTimelineActivity.class, next().getClass());
		// Each letter becomes one saved answer, joined with commas: "ABBAB" is stored as
		// "A,B,B,A,B".
		assertEquals("A,B,B,A,B", user.profile.getString("user_matching_answers"));
		assertEquals(user.token, app.getDBString("token"));
		// the match test clears the stored keys, then its own wake-up stores the prices again
		waitFor("the wake-up's prices", new Callable<Boolean>() {
			public Boolean call() {
				return app.getDBInt("PRICE_MORE_MATCHES") == Accounts.PRICE_MORE_MATCHES;
			}
		});
	}

	@Test
	public void theMatchTestGoesOnAfterARotation() throws Exception {
		Backend.User user = givenUser("Anna");
		Backend.put(user.profile, "user_matching_answers", "");
		// The id and token are stored by hand, as launchSignedIn does, because recreate needs the
		// match test's controller and launchSignedIn returns only the activity.
		backend.signIn(user);
		app.setDBString("user_id", user.id);
		app.setDBString("token", user.token);
		Robolectric.buildActivity(LoadingActivity.class).setup();
		ActivityController<? extends Activity> test = show();
		waitForQuestions(test.get());
		// a rotation: the fragment manager restores the pages
		test.recreate();
		answerMatchTest(test.get(), "BBAAB");
		assertEquals(PublicTimelineActivity.class, next().getClass());
		assertEquals("B,B,A,A,B", user.profile.getString("user_matching_answers"));
	}

	@Test
	public void aPageRebuiltOffScreenLeavesTheSelectedNumberUnanswered() {
		Backend.User user = givenUser("Anna");
		Backend.put(user.profile, "user_matching_answers", "");
		Activity test = launchSignedIn(user);
		final ViewPager pager = waitForQuestions(test);
		((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.answerFirst).performClick();
		// The answer clicked on page 0 moves the pager on; settle waits until it rests on page 1.
		settle(pager, 1);
		ViewGroup numbers = (ViewGroup) test.findViewById(R.id.choiceNoLayout);
		// choiceNoLayout is a row of number entries. Clicking the third one, index 2, takes the
		// pager to page 2 without answering the second question.
		numbers.getChildAt(2).findViewById(R.id.choiceNo).performClick();
		settle(pager, 2);
		// a swipe back to the second question, which has no answer; the first page is rebuilt as it ends
		pager.beginFakeDrag();
		// A positive drag of 80% of the width pulls the previous page in, so the pager comes back
		// to page 1.
		pager.fakeDragBy(pager.getWidth() * 0.8f);
		pager.endFakeDrag();
		settle(pager, 1);
		waitForText(pager, "Do you like to go out at night?");
		// The second entry of the number row must still show its plain number, "2" once trimmed.
		assertEquals("2", textOf(numbers.getChildAt(1).findViewById(R.id.choiceNo)).trim());
	}

	@Test
	public void signInWithEmail() {
		Backend.User anna = givenUser("Anna");
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonLogin);
		Activity signin = next();
		// The address is typed with spaces and capitals; the reset dialog below shows it trimmed
		// and in lowercase.
		type(signin, R.id.textEmail, " Anna@Example.com ");
		type(signin, R.id.textPassword, "wrong");
		click(signin, R.id.buttonLogin);
		waitForDialog("The e-mail or the password is wrong.");

		// OK on the wrong-password dialog leads to a reset request: the next dialog names the
		// address, and the backend marks the profile with reset_password_sent_at.
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		waitForDialog("We sent a reset link to anna@example.com.");
		assertTrue(anna.profile.has("reset_password_sent_at"));

		type(signin, R.id.textPassword, "secret");
		click(signin, R.id.buttonLogin);
		assertEquals(PublicTimelineActivity.class, next().getClass());
		assertEquals(anna.token, app.getDBString("token"));
	}

	@Test
	public void launchSignedInStartsTheServiceWakesUpAndLoadsTheProfile() {
		Backend.User anna = givenUser("Anna");
		anna.addCoins(7);
		assertEquals(PublicTimelineActivity.class, launchSignedIn(anna).getClass());
		assertEquals(PubnubService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("Anna", app.getMyProfile().getUsername());
		assertEquals(anna.token, app.getDBString("token"));
		// The coin count and the prices are stored from a reply that may come after the timeline
		// opens, so the test waits for them.
		waitFor("the wake-up's coins", new Callable<Boolean>() {
			public Boolean call() {
				return app.getDBInt("MY_COIN") == 7 && app.getDBInt("PRICE_FEATURED_POST") == Accounts.PRICE_FEATURED_POST;
			}
		});
	}

	@Test
	public void launchWithoutAProfilePhotoOpensProfileRecreation() {
		Backend.User anna = givenUser("Anna");
		// Without a profile photo, a signed-in launch goes to profile recreation instead of the
		// timeline.
		anna.profile.remove("user_image_profile");
		assertEquals(ReCreateProfileActivity.class, launchSignedIn(anna).getClass());
	}

	@Test
	public void launchWithARefusedTokenLogsOut() {
		Backend.User anna = givenUser("Anna");
		app.setDBString("user_id", anna.id);
		// The backend holds no such token. Its refusal sends the launch to the walkthrough and
		// clears the stored token.
		app.setDBString("token", "stale");
		assertEquals(WalkthroughActivity.class, launch().getClass());
		assertEquals("", app.getDBString("token", ""));
	}

	@Test
	public void logOutFromSettings() {
		Activity timeline = launchSignedIn(givenUser("Anna"));
		click(timeline, R.id.buttonHome);
		click(timeline, R.id.leftMenuSetting);
		Activity settings = next();
		click(settings, R.id.buttonLogout);
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		waitFor("the walkthrough to start", new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so next() can still build the walkthrough from
				// it.
				return shadowOf(app).peekNextStartedActivity() != null;
			}
		});
		assertEquals("", app.getDBString("user_id", ""));
		assertEquals("", app.getDBString("token", ""));
		assertNull(app.getMyProfile());
		assertEquals(WalkthroughActivity.class, next().getClass());
	}

	@Test
	public void theNextUserAfterALogOutIsLiveUnderTheirOwnId() {
		// logout is called on the app directly, without the settings screen. The second user's
		// launch must then give the live connection that user's id as its UUID.
		app.logout(launchSignedIn(givenUser("Anna")));
		Backend.User ben = givenUser("Ben");
		launchSignedIn(ben);
		assertEquals(ben.id, app.getPubnub().getUUID());
	}

	/**
	 * Fills in and submits the account form and returns that form, without waiting for the screen
	 * it opens. Callers call next() themselves or check the form's messages.
	 */
	private Activity createAccount(String name, String email, String password) {
		Activity walkthrough = launch();
		click(walkthrough, R.id.buttonCreateAccount);
		Activity account = next();
		type(account, R.id.textUsername, name);
		type(account, R.id.textEmail, email);
		type(account, R.id.textPassword, password);
		type(account, R.id.textPhone, "0812345678");
		click(account, R.id.buttonNext);
		return account;
	}

	/** A photo as a user sets it: camera screen, gallery pick, crop, back to the form. */
	private void pickPhoto(Activity profile, int button) throws Exception {
		click(profile, button);
		Activity camera = next();
		click(camera, R.id.buttonShowGallery);
		Intent gallery = shadowOf(app).getNextStartedActivity();
		assertEquals(PhotoGalleryActivity.class.getName(), gallery.getComponent().getClassName());
		File photo = new File(app.getCacheDir(), "me.jpg");
		// A red 80 by 60 JPEG is written to the cache directory. It is returned as the gallery's
		// result, with its path in the IMAGE_PART extra.
		Files.write(photo.toPath(), jpeg(80, 60, Color.RED));
		shadowOf(camera).receiveResult(gallery, Activity.RESULT_OK, new Intent().putExtra(PhotoGalleryActivity.IMAGE_PART, photo.getPath()));
		Activity crop = next();
		click(crop, R.id.buttonSave);
		// Results go back in the order the screens were started: crop to camera, then camera to
		// the profile form.
		returnResult(crop, camera);
		returnResult(camera, profile);
	}

	private ViewPager waitForQuestions(Activity test) {
		final ViewPager pager = (ViewPager) test.findViewById(R.id.pager);
		waitFor("the questions", new Callable<Boolean>() {
			public Boolean call() {
				// The questions are ready once the adapter is set and at least one page view is
				// attached.
				return pager.getAdapter() != null && pager.getChildCount() > 0;
			}
		});
		return pager;
	}

	/** Runs the pager's scroll, as its drawing does, until it rests on this page. */
	private void settle(final ViewPager pager, final int page) {
		waitFor("page " + page, new Callable<Boolean>() {
			public Boolean call() {
				// The rest check is read before computeScroll moves the pager one more step. So
				// true means the scroll had already reached page times width, for page 2 and width
				// 480 a scrollX of 960.
				boolean there = pager.getCurrentItem() == page && pager.getScrollX() == page * pager.getWidth();
				pager.computeScroll();
				return there;
			}
		});
	}

	private void answerMatchTest(final Activity test, String answers) {
		final ViewPager pager = waitForQuestions(test);
		assertEquals(answers.length(), pager.getAdapter().getCount());
		assertTrue(textOf(pager).contains("Do you like to go out at night?"));
		for (int i = 0; i < answers.length(); i++) {
			final int page = i;
			View question = ((Fragment) pager.getAdapter().instantiateItem(pager, i)).getView();
			question.findViewById(answers.charAt(i) == 'A' ? R.id.answerFirst : R.id.answerSecond).performClick();
			waitFor("the next question", new Callable<Boolean>() {
				public Boolean call() {
					// After each answer the pager moves to the next page, except on the last,
					// where it stays. With 5 pages, answer index 4 waits for item 4, not 5.
					return pager.getCurrentItem() == Math.min(page + 1, pager.getAdapter().getCount() - 1);
				}
			});
		}
		click(test, R.id.buttonSubmit);
	}
}
