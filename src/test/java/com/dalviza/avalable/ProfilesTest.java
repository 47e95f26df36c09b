/*
 * Robolectric tests of viewing, editing, recreating and verifying profiles and of the photo flow,
 * driven through the app's screens against the local backend. deviceGallery runs before each test:
 * it empties Gallery's photos, registers Gallery as the media authority and sets up a front camera
 * as id 0 and a back camera as id 1. The helpers chain together: takeCroppedPhoto expects the
 * camera screen to be the next activity, calls photoFromGallery, rotates and saves in the crop
 * screen, and passes results back from camera to caller through returnResult. myProfile and
 * profileFromTimeline record lastTimeline so a test can reach the side menu again after leaving a
 * profile.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.libs.FileCache;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.c.ShopActivity;
import com.dalviza.avalable.ui.activity.m.ChangePasswordActivity;
import com.dalviza.avalable.ui.activity.m.CreateProfileActivity;
import com.dalviza.avalable.ui.activity.m.CropImageActivity;
import com.dalviza.avalable.ui.activity.m.ReCreateProfileActivity;
import com.dalviza.avalable.ui.activity.m.TakePhotoActivity;
import com.dalviza.avalable.ui.activity.m.UpdateProfileActivity;
import com.dalviza.avalable.ui.activity.m.VerifyActivity;
import com.dalviza.avalable.ui.activity.m.ViewProfileActivity;
import com.dalviza.avalable.ui.activity.m.ViewShareFriendActivity;
import com.dalviza.avalable.ui.activity.m.ViewUserImageFullscreenActivity;
import com.dalviza.avalable.ui.activity.n.PublicTimelineActivity;
import com.dalviza.avalable.utils.ImageUtils;
import com.edmodo.cropper.CropImageView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.TimeZone;
import java.util.concurrent.Callable;

/**
 * Profiles, photos and verification, run from the app's start against the local backend. The
 * device's camera (Robolectric's ShadowCamera) opens and previews, but a capture never calls back
 * (the app calls takePicture's four-callback form, which Robolectric leaves to a native no-op), so
 * photos come through the camera screen's gallery button, from a stand-in MediaStore.
 */
public class ProfilesTest extends AppRun {

	/** The timeline that the last launch landed on. */
	private Activity lastTimeline;

	/** Opens my own profile from the side menu, as the menu's profile name does. */
	private Activity myProfile(Backend.User me) {
		// Every launch overwrites lastTimeline, so after several launches it holds the newest
		// timeline.
		Activity timeline = lastTimeline = launchSignedIn(me);
		click(timeline, R.id.leftMenuProfileName);
		Activity profile = next();
		assertEquals(ViewProfileActivity.class, profile.getClass());
		// Waiting for the name makes sure the profile data has loaded before the caller acts on
		// it.
		waitForText(profile, me.name());
		return profile;
	}

	@Before
	public void deviceGallery() {
		Gallery.photos.clear();
		// Camera info is cleared first so the two cameras added below are the only ones, unless a
		// test adds more.
		ShadowCamera.clearCameraInfo();
		// The mounted state lets code that checks external storage go ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Gallery.class, "media");
		for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_FRONT, Camera.CameraInfo.CAMERA_FACING_BACK }) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = facing;
			// Front gets id 0 and back gets id 1, so previewing(1) means the back camera and
			// previewing(0) the front one.
			ShadowCamera.addCameraInfo(facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 0 : 1, info);
		}
	}

	/** Opens the profile of the owner of a post on the public timeline by tapping the owner's name. */
	private Activity profileFromTimeline(Backend.User me, final Backend.User owner) {
		Activity timeline = lastTimeline = launchSignedIn(me);
		final ListView list = ((PullToRefreshListView) timeline.findViewById(R.id.listCardFeed)).getListView();
		// A one-slot array lets the callback hand the found name view back to the test, since an
		// anonymous class captures only final locals.
		final View[] name = new View[1];
		waitFor("a post of " + owner.name(), new Callable<Boolean>() {
			public Boolean call() {
				// Each poll builds every row afresh with getView, and a missing adapter ends the
				// loop with false so the wait tries again.
				for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
					name[0] = list.getAdapter().getView(i, null, list).findViewById(R.id.cardName);
					if (name[0] != null && textOf(name[0]).contains(owner.name())) {
						return true;
					}
				}
				return false;
			}
		});
		// When the wait ends, the slot holds the name view of the first row whose name contains
		// the owner's name.
		name[0].performClick();
		Activity profile = next();
		assertEquals(ViewProfileActivity.class, profile.getClass());
		waitForText(profile, owner.name());
		return profile;
	}

	/** Waits until the profile's content area shows a list or grid with this many rows (as the view took them in). */
	private AdapterView<?> waitForRows(Activity profile, final int rows) {
		final ViewGroup content = (ViewGroup) profile.findViewById(R.id.content);
		waitFor(rows + " rows", new Callable<Boolean>() {
			public Boolean call() {
				// The first child of the content area must be an AdapterView whose count equals
				// rows exactly; any other count, larger too, keeps the wait going. That child is
				// returned so callers can build its rows.
				return content.getChildCount() > 0 && content.getChildAt(0) instanceof AdapterView
						&& ((AdapterView<?>) content.getChildAt(0)).getCount() == rows;
			}
		});
		return (AdapterView<?>) content.getChildAt(0);
	}

	private static Callable<Boolean> visible(final Activity activity, final int id) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.findViewById(id).getVisibility() == View.VISIBLE;
			}
		};
	}

	private static Callable<Boolean> not(final Callable<Boolean> condition) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Inverts a condition so that waitFor can wait for something to go away.
				return !condition.call();
			}
		};
	}

	/** Two quick taps on the view, as a finger does. */
	private void doubleTap(View view) {
		// Idling the main looper for a second first leaves a gap, so an earlier double tap on the
		// same view doesn't count together with these taps.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		long t = SystemClock.uptimeMillis();
		// Touches 5 px in from the left and 5 px above the bottom edge, which is inside the view.
		int y = view.getHeight() - 5;
		// The two taps start 100 ms apart, and each goes from down to up in 20 ms.
		for (long at : new long[] { t, t + 100 }) {
			view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, 5, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(at, at + 20, MotionEvent.ACTION_UP, 5, y, 0));
		}
		idle();
	}

	/** With the camera screen open: picks the gallery's first photo through its gallery button, as a photo to send on. */
	private void photoFromGallery(Activity camera) {
		click(camera, R.id.buttonShowGallery);
		Activity gallery = next();
		GridView grid = openAlbum(gallery);
		// The cell at position 0 is clicked, and returnResult then carries the gallery's result
		// back into the camera screen.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		returnResult(gallery, camera);
	}

	/** From a screen that opened the camera screen to crop a photo: the gallery's first photo, rotated and cropped. */
	private void takeCroppedPhoto(Activity screen) {
		// The caller must just have clicked the button that opens the camera screen, since that
		// screen is taken as the next activity.
		Activity camera = next();
		assertEquals(TakePhotoActivity.class, camera.getClass());
		photoFromGallery(camera);
		Activity crop = next();
		assertEquals(CropImageActivity.class, crop.getClass());
		click(crop, R.id.buttonRotate);
		click(crop, R.id.buttonSave);
		// Results go back in the reverse order of opening: crop to camera, then camera to the
		// calling screen.
		returnResult(crop, camera);
		returnResult(camera, screen);
	}

	/** The camera with this id shows its preview. */
	private static Callable<Boolean> previewing(final int cameraId) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// The last opened camera id is taken as the one that shows the preview.
				return ShadowCamera.getLastOpenedCameraId() == cameraId;
			}
		};
	}

	/** Waits for the app's alert (not its loading dialog) and returns its text. */
	private String alertText() {
		waitFor("an alert", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				// The latest dialog must be showing and must contain alertMessage, so a dismissed
				// alert or a dialog without that view keeps the wait going.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.alertMessage) != null;
			}
		});
		return textOf(ShadowDialog.getLatestDialog().findViewById(R.id.alertMessage));
	}

	private void clickAlertOK() {
		ShadowDialog.getLatestDialog().findViewById(R.id.alertOK).performClick();
		// Idling lets whatever the OK handler posted run before the next step.
		idle();
	}

	/** Picks the first choice of the select button's popup menu. */
	private void select(Activity screen, int id) {
		click(screen, id);
		ListView list = popupList();
		// The item is clicked with a view that getView builds for position 0, since the popup's
		// rows are not read from the screen.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		idle();
	}

	/** A finger drag upwards on the profile, as at the end of its content. */
	private void dragUp(Activity profile) {
		View scroll = profile.findViewById(R.id.scroll_view);
		long t = SystemClock.uptimeMillis();
		// Down at y 600, moves to 400 and then 200, then up: a 400 px drag toward the top within
		// 30 ms.
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 600, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 400, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 0));
		scroll.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 200, 0));
	}

	@Test
	public void viewProfiles() {
		Backend.User anna = givenUser("Anna");
		Backend.User bob = givenUser("Bob");
		Backend.put(bob.profile, "user_matching_answers", "A,A,A,B,B");
		// Twelve posts by Bob: the posts tab first shows ten, and the drag up loads the other two.
		for (int i = 1; i <= 12; i++) {
			backend.feeds.add(bob, "Bob says " + i);
		}
		// Each photo is a pair of a new id and the url that saveImage returned.
		bob.photos.add(new String[] { backend.newId(), backend.saveImage(new byte[] { 2 }) });
		bob.photos.add(new String[] { backend.newId(), backend.saveImage(new byte[] { 3 }) });

		Activity profile = profileFromTimeline(anna, bob);
		Activity timeline = lastTimeline;
		String shown = textOf(profile.getWindow().getDecorView());
		assertTrue(shown, shown.contains("60%") && shown.contains("Bangkok"));

		click(profile, R.id.tabProfileQuestions);
		waitForText(profile, "Dogs or cats?");
		shown = textOf(profile.findViewById(R.id.content));
		// The question's two choices may appear in either order.
		assertTrue(shown, shown.contains("Dogs\nCats") || shown.contains("Cats\nDogs"));

		click(profile, R.id.tabProfilePost);
		waitForRows(profile, 10);
		dragUp(profile);
		waitForRows(profile, 12);

		click(profile, R.id.tabProfileImage);
		waitForRows(profile, 2);

		// My own profile, from the menu of the timeline that opened Bob's: my answers only.
		click(profile, R.id.buttonBack);
		// Back finishes Bob's profile; the timeline saved by profileFromTimeline then serves for
		// the menu.
		assertTrue(profile.isFinishing());
		click(timeline, R.id.leftMenuProfileName);
		Activity mine = next();
		waitForText(mine, "Anna");
		click(mine, R.id.tabProfileQuestions);
		waitForText(mine, "Dogs or cats?");
		shown = textOf(mine.findViewById(R.id.content));
		// Anna's own profile lists only her chosen answer, Cats, and not the other choice.
		assertTrue(shown, shown.contains("Dogs or cats?\nCats\n") && !shown.contains("Dogs\n"));
	}

	@Test
	public void friendActions() {
		final Backend.User anna = givenUser("Anna");
		final Backend.User bob = givenUser("Bob");
		Backend.put(bob.profile, "user_full_name", "Bob Stone");
		backend.feeds.add(bob, "Hi from Bob");
		// A pending request from Bob to Anna makes the profile offer a response, and choosing item
		// 0 accepts it, so both become friends.
		bob.requested.add(anna.id);

		Activity profile = profileFromTimeline(anna, bob);
		waitForText(profile, "Respond to friend request");
		click(profile, R.id.buttonAddFriend);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForText(profile, "Friends");
		assertTrue(anna.friends.contains(bob.id) && bob.friends.contains(anna.id));

		// The first double tap on the top info follows Bob and shows the follow mark; the second
		// undoes both.
		doubleTap(profile.findViewById(R.id.profileTopInfoLayout));
		waitFor("the follow mark", visible(profile, R.id.buttonFollow));
		assertTrue(anna.follows.contains(bob.id));
		doubleTap(profile.findViewById(R.id.profileTopInfoLayout));
		waitFor("no follow mark", not(visible(profile, R.id.buttonFollow)));
		assertFalse(anna.follows.contains(bob.id));

		click(profile, R.id.buttonReport);
		choose("Unfriend");
		waitForText(profile, "Add as friend");
		assertFalse(anna.friends.contains(bob.id) || bob.friends.contains(anna.id));
		// A round trip through the questions tab and back to info checks that the add-friend state
		// survives the tab switches.
		click(profile, R.id.tabProfileQuestions);
		waitForText(profile, "Dogs or cats?");
		click(profile, R.id.tabProfileInfo);
		waitForText(profile.findViewById(R.id.content), "Followers");
		assertTrue(shows(profile, "Add as friend"));
		click(profile, R.id.buttonAddFriend);
		waitForText(profile, "Friend request sent");
		assertTrue(anna.requested.contains(bob.id));

		click(profile, R.id.buttonReport);
		choose("Report as spam");
		// Report as spam starts a chooser whose wrapped intent carries text with Bob's full name.
		Intent mail = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		assertTrue(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Bob Stone"));

		click(profile, R.id.buttonReport);
		choose("Block this user");
		waitFor("the block", new Callable<Boolean>() {
			public Boolean call() {
				return anna.blocked.containsKey(bob.id);
			}
		});
		// Blocking also drops the friend request Anna had sent.
		assertFalse(anna.requested.contains(bob.id));
	}

	@Test
	public void updateMyProfile() throws Exception {
		final Backend.User anna = givenUser("Anna");
		givenUser("Bob");
		// A single 800x600 red photo in the gallery is what both the avatar picker and the cover
		// picker get.
		Gallery.add(app, 800, 600, Color.RED);
		String avatar = anna.profile.optString("user_image_profile");
		Activity profile = myProfile(anna);
		click(profile, R.id.buttonEdit);
		final Activity edit = next();
		assertEquals(UpdateProfileActivity.class, edit.getClass());
		waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return textOf(edit.findViewById(R.id.textUsername)).contains("Anna");
			}
		});
		type(edit, R.id.textName, "Anna Lee");
		type(edit, R.id.textPhone, "0812345678");
		type(edit, R.id.textCity, "Chiang Mai");
		type(edit, R.id.textStatusUpdate, "Hello there");
		// Each select takes the first popup choice, which gives the job value "1" and the country
		// value "AF" checked at the end.
		for (int id : new int[] { R.id.textGender, R.id.textRelationship, R.id.textLookingFor, R.id.textBodyType,
				R.id.textSmoking, R.id.textDrinking, R.id.textReligion, R.id.textZodiac, R.id.textBloodType,
				R.id.textEducation, R.id.textJob, R.id.textAnnualIncome, R.id.textCountry }) {
			select(edit, id);
		}
		// The date and height pickers are confirmed as they open, and the height shows up later as
		// (150cm).
		click(edit, R.id.textDOB);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		click(edit, R.id.textHeight);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		idle();

		click(edit, R.id.buttonSetPicture);
		takeCroppedPhoto(edit);
		click(edit, R.id.buttonSetCover);
		takeCroppedPhoto(edit);

		// An e-mail another user already holds is refused with an alert and the form stays open;
		// after OK, a free address goes through.
		type(edit, R.id.textEmail, "bob@example.com");
		click(edit, R.id.buttonSubmit);
		assertTrue(alertText().contains("This e-mail is already registered."));
		clickAlertOK();
		type(edit, R.id.textEmail, "anna@example.com");
		click(edit, R.id.buttonSubmit);
		Activity shown = next();
		assertEquals(ViewProfileActivity.class, shown.getClass());
		waitForText(shown, "Chiang Mai");
		String text = textOf(shown.getWindow().getDecorView());
		assertTrue(text, text.contains("Hello there") && text.contains("(150cm)") && text.contains("Single")
				&& text.contains("Less than $10,000"));
		assertEquals("Anna Lee", anna.profile.optString("user_full_name"));
		assertEquals("0812345678", anna.profile.optString("user_phone_no"));
		assertEquals("150", anna.profile.optString("user_height"));
		assertEquals("1", anna.profile.optString("user_job"));
		assertEquals("AF", anna.profile.optString("user_country"));
		// A changed avatar url shows that the cropped photo was uploaded.
		assertFalse(avatar.equals(anna.profile.optString("user_image_profile")));
		assertTrue(anna.profile.optString("user_image_cover").length() > 0);
	}

	@Test
	public void reCreateMyProfile() throws Exception {
		final Backend.User dana = givenUser("Dana");
		// With no profile image, sign-in lands on ReCreateProfileActivity instead of the timeline.
		dana.profile.remove("user_image_profile");
		givenUser("Bob");
		Gallery.add(app, 800, 600, Color.BLUE);
		final Activity form = launchSignedIn(dana);
		assertEquals(ReCreateProfileActivity.class, form.getClass());
		waitFor("the form", new Callable<Boolean>() {
			public Boolean call() {
				return textOf(form.findViewById(R.id.textUsername)).contains("Dana");
			}
		});
		type(form, R.id.textName, "Dana Moss");
		type(form, R.id.textPhone, "0899999999");
		select(form, R.id.textGender);
		select(form, R.id.textLookingFor);
		click(form, R.id.textDOB);
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		click(form, R.id.buttonSetPicture);
		takeCroppedPhoto(form);
		click(form, R.id.buttonSetCover);
		takeCroppedPhoto(form);
		type(form, R.id.textEmail, "bob@example.com");
		click(form, R.id.buttonSubmit);
		assertTrue(alertText().contains("This e-mail is already registered."));
		clickAlertOK();
		type(form, R.id.textEmail, "dana@example.com");
		click(form, R.id.buttonSubmit);
		assertEquals(PublicTimelineActivity.class, next().getClass());
		assertEquals("Dana Moss", dana.profile.optString("user_full_name"));
		assertTrue(dana.profile.optString("user_image_profile").length() > 0);
		assertTrue(dana.profile.optString("user_image_cover").length() > 0);
	}

	@Test
	public void reCreateMyProfileWithTheAvatarIHave() throws Exception {
		Backend.User dana = givenUser("Dana");
		// Avatar, name, phone, looking-for and birthdate are all set, so the form opens complete
		// and needs only the avatar to load.
		Backend.put(dana.profile, "user_image_profile", backend.saveImage(jpeg(100, 100, Color.BLUE)));
		Backend.put(dana.profile, "user_full_name", "Dana Moss");
		Backend.put(dana.profile, "user_phone_no", "0899999999");
		Backend.put(dana.profile, "user_looking_for", 1);
		Backend.put(dana.profile, "user_birthdate", 631152000);
		app.setDBString("CreateProfile_Action", CreateProfileActivity.ACTION_MATCH_TEST_BACK);
		ImageLoader.getInstance().clearMemoryCache();
		final Activity form = launchSignedIn(dana);
		assertEquals(ReCreateProfileActivity.class, form.getClass());
		waitFor("the avatar to enable the submit button", new Callable<Boolean>() {
			public Boolean call() {
				// Submit counts as enabled once its background comes from topbar_btn_post.
				return shadowOf(form.findViewById(R.id.buttonSubmit).getBackground()).getCreatedFromResId() == R.drawable.topbar_btn_post;
			}
		});
		click(form, R.id.buttonSubmit);
		assertEquals(PublicTimelineActivity.class, next().getClass());
	}

	@Test
	public void aNewAvatarIsSentWhenTheOldOneIsNotCached() throws Exception {
		Backend.User anna = givenUser("Anna");
		Gallery.add(app, 800, 600, Color.RED);
		Backend.put(anna.profile, "user_full_name", "Anna Lee");
		Backend.put(anna.profile, "user_phone_no", "0812345678");
		Backend.put(anna.profile, "user_looking_for", 1);
		Backend.put(anna.profile, "user_birthdate", 631152000);
		String avatar = anna.profile.optString("user_image_profile");
		Activity profile = myProfile(anna);
		// The memory cache is emptied after the old avatar was shown, and the new photo picked
		// later must still be uploaded.
		ImageLoader.getInstance().clearMemoryCache();
		click(profile, R.id.buttonEdit);
		final Activity edit = next();
		waitForText(edit, "Anna");
		click(edit, R.id.buttonSetPicture);
		takeCroppedPhoto(edit);
		click(edit, R.id.buttonSubmit);
		assertEquals(ViewProfileActivity.class, next().getClass());
		assertFalse(avatar.equals(anna.profile.optString("user_image_profile")));
	}

	@Test
	public void changePassword() {
		Backend.User anna = givenUser("Anna");
		Activity profile = myProfile(anna);
		click(profile, R.id.buttonEdit);
		Activity edit = next();
		click(edit, R.id.textPassword);
		Activity change = next();
		assertEquals(ChangePasswordActivity.class, change.getClass());
		// Submitting with an empty field keeps the screen open and leaves the backend password as
		// it was.
		click(change, R.id.buttonSubmit);
		assertFalse(change.isFinishing());
		assertEquals("secret", anna.password);

		type(change, R.id.textPassword, "n3w-secret");
		click(change, R.id.buttonSubmit);
		// A successful change shows an alert, and only its OK finishes the screen.
		assertTrue(alertText().contains("Your password was changed."));
		clickAlertOK();
		assertTrue(change.isFinishing());
		assertEquals("n3w-secret", anna.password);
	}

	@Test
	public void verifyMyProfile() throws Exception {
		Backend.User anna = givenUser("Anna");
		// One 600x800 portrait photo serves for both verification shots.
		Gallery.add(app, 600, 800, Color.GREEN);
		Activity profile = myProfile(anna);
		waitForText(profile, "Verify my profile");
		// On one's own profile, buttonAddFriend is the one that offers verification.
		click(profile, R.id.buttonAddFriend);
		Activity verify = next();
		assertEquals(VerifyActivity.class, verify.getClass());
		click(verify, R.id.buttonVerify);
		Activity steps = next();
		// selfImage and officialIdImage each open the camera screen, and each shot comes from the
		// gallery and goes back to the steps screen.
		click(steps, R.id.selfImage);
		Activity camera = next();
		photoFromGallery(camera);
		returnResult(camera, steps);
		click(steps, R.id.officialIdImage);
		camera = next();
		photoFromGallery(camera);
		returnResult(camera, steps);
		click(steps, R.id.buttonSubmit);
		assertTrue(alertText().contains("We will check your photos"));
		clickAlertOK();
		returnResult(steps, verify);
		assertTrue(verify.isFinishing());
		// The verify screen returns a verifyProfile flag of true, and the backend's verification
		// status moves to 4.
		assertTrue(shadowOf(verify).getResultIntent().getBooleanExtra("verifyProfile", false));
		assertEquals(4, anna.profile.optInt("user_verified_profile_status"));

		click(profile, R.id.buttonBack);
		click(lastTimeline, R.id.leftMenuProfileName);
		// A profile opened afresh from the menu shows the pending state.
		waitForText(next(), "Verification pending");
	}

	@Test
	public void myPhotos() throws Exception {
		final Backend.User anna = givenUser("Anna");
		Gallery.add(app, 800, 600, Color.RED);
		Gallery.add(app, 300, 300, Color.BLUE);
		Activity profile = myProfile(anna);
		click(profile, R.id.tabProfileImage);
		// Without photos the grid has one row, the add-image cell.
		AdapterView<?> grid = waitForRows(profile, 1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.buttonAddImage).performClick();
		Activity gallery = next();
		// The cursor from Gallery's query must already be closed once the gallery screen is up.
		assertTrue(Gallery.lastQuery.isClosed());
		GridView photos = openAlbum(gallery);
		assertEquals(2, photos.getAdapter().getCount());
		// Both photos are selected, and OK then returns them together.
		for (int i = 0; i < 2; i++) {
			photos.performItemClick(photos.getAdapter().getView(i, null, photos), i, i);
		}
		click(gallery, R.id.btnGalleryOk);
		returnResult(gallery, profile);
		// Three rows: the add cell and the two uploaded photos.
		grid = waitForRows(profile, 3);
		assertEquals(2, anna.photos.size());

		// Row 2 matches anna.photos index 1, the photo deleted further down.
		grid.getAdapter().getView(2, null, grid).findViewById(R.id.myImageView).performClick();
		Activity full = next();
		assertEquals(ViewUserImageFullscreenActivity.class, full.getClass());
		ViewGroup pager = (ViewGroup) full.findViewById(R.id.hackyViewPager);
		// A long press and then item 0 saves the shown photo into the folder getAvalablePath
		// gives, and the wait needs exactly one file there.
		pager.getChildAt(0).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final File saved = FileCache.getAvalablePath(full);
		waitFor("the saved photo", new Callable<Boolean>() {
			public Boolean call() {
				return saved.list() != null && saved.list().length == 1;
			}
		});
		final String second = anna.photos.get(1)[0];
		click(full, R.id.buttonDelete);
		returnResult(full, profile);
		waitForRows(profile, 2);
		assertEquals(1, anna.photos.size());
		assertFalse(anna.photos.get(0)[0].equals(second));
	}

	@Test
	public void withoutExternalStorageTheCacheIsInTheAppsOwnFolder() {
		// A context whose external cache dir is null makes the constructor fall back to a data
		// folder inside the app's own cache folder. getCachePath is then read statically, so the
		// constructor must have set it.
		new FileCache(new ContextWrapper(app) {
			@Override
			public File getExternalCacheDir() {
				return null;
			}
		});
		assertEquals(new File(app.getCacheDir(), "data"), FileCache.getCachePath(app));
	}

	@Test
	public void datesSentAsTextShowTheirDay() {
		TimeZone zone = TimeZone.getDefault();
		// The default zone is changed for this test only and restored in finally, so other tests
		// keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Bangkok"));
		try {
			Backend.User anna = givenUser("Anna");
			Backend.put(anna.profile, "user_verified_profile_status", 2);
			// 8 pm in UTC is 3 am on the next day in Bangkok.
			Backend.put(anna.profile, "user_verified_profile_date", "2014-05-01T20:00:00Z");
			Backend.put(anna.profile, "user_birthdate", "1990-05-17");
			Activity profile = myProfile(anna);
			// Dates show as day/month/year: the verification date carries the next day's number,
			// and the date-only birthdate keeps its own day.
			waitForText(profile, "02/05/2014");
			click(profile, R.id.buttonEdit);
			waitForText(next(), "17/05/1990");
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void pickAPhoto() throws Exception {
		Backend.User anna = givenUser("Anna");
		Gallery.add(app, 800, 600, Color.RED);
		Activity profile = myProfile(anna);
		click(profile, R.id.buttonEdit);
		Activity edit = next();
		click(edit, R.id.buttonSetCover);
		Activity camera = next();
		// The camera screen starts on the back camera (id 1), and the switch moves it to the front
		// one (id 0).
		waitFor("the back camera's preview", previewing(1));
		click(camera, R.id.buttonSwitchCamera);
		waitFor("the front camera's preview", previewing(0));
		photoFromGallery(camera);
		Activity crop = next();
		CropImageView cropper = (CropImageView) crop.findViewById(R.id.cropPhotoView);
		Bitmap before = ((BitmapDrawable) cropper.getDrawable()).getBitmap();
		click(crop, R.id.buttonRotate);
		Bitmap after = ((BitmapDrawable) cropper.getDrawable()).getBitmap();
		// A quarter turn swaps the sides, so the old width becomes the new height.
		assertEquals(before.getWidth(), after.getHeight());
		click(crop, R.id.buttonSave);
		returnResult(crop, camera);
		returnResult(camera, edit);
		// The cover is read back from the uri the camera screen returned, and its width matching
		// the rotated bitmap shows that the rotation reached the saved file.
		Bitmap cover = ImageUtils.getBitmap(app, shadowOf(camera).getResultIntent().getData());
		assertEquals(after.getWidth(), cover.getWidth());
	}

	@Test
	public void aCameraAppPhotoComesBackAfterTheGalleryIsRecreated() {
		Activity profile = myProfile(givenUser("Anna"));
		click(profile, R.id.tabProfileImage);
		AdapterView<?> grid = waitForRows(profile, 1);
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.buttonAddImage).performClick();
		// show returns a controller, so the gallery can be recreated while the capture intent is
		// out.
		ActivityController<? extends Activity> gallery = show();
		click(gallery.get(), R.id.buttonTakePhoto);
		Intent capture = shadowOf(gallery.get()).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// the system recreates the gallery while the camera app is in front
		gallery.recreate();
		// The result comes back with no data intent, so the recreated gallery must still know the
		// EXTRA_OUTPUT uri it asked for and return it as its own result.
		shadowOf(gallery.get()).receiveResult(capture, Activity.RESULT_OK, null);
		assertEquals(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), shadowOf(gallery.get()).getResultIntent().getData());
	}

	@Test
	public void theCameraScreenHoldsOneCameraOnlyWhileItShows() {
		// A second back camera with id 2 is added, and the screen must still pick id 1, the first
		// back camera.
		Camera.CameraInfo second = new Camera.CameraInfo();
		second.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(2, second);
		Activity profile = myProfile(givenUser("Anna"));
		click(profile, R.id.buttonEdit);
		Activity edit = next();
		click(edit, R.id.buttonSetCover);
		ActivityController<? extends Activity> camera = show();
		// left before its camera starts, while another app uses the front camera
		camera.pause();
		// Camera 0 is opened and released here, which makes it the last opened id; during three
		// idle seconds the paused screen must open no camera.
		Camera.open(0).release();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		camera.resume();
		// On resume the screen opens its camera and previews the first back camera.
		waitFor("the first back camera's preview", previewing(1));
	}

	@Test
	public void sharedFriendsAndInterests() {
		Backend.User anna = givenUser("Anna");
		Backend.User bob = givenUser("Bob");
		Backend.User carl = givenUser("Carl");
		backend.feeds.add(bob, "Hi from Bob");
		// Carl is a friend of both, and Hiking (id 7) is their only shared interest, so each count
		// shown is 1.
		anna.friends.add(carl.id);
		bob.friends.add(carl.id);
		carl.friends.add(anna.id);
		carl.friends.add(bob.id);
		Backend.put(anna.profile, "interests", new JSONArray().put(interest("7", "Hiking")).put(interest("8", "Chess")));
		Backend.put(bob.profile, "interests", new JSONArray().put(interest("7", "Hiking")).put(interest("9", "Golf")));

		Activity profile = profileFromTimeline(anna, bob);
		waitForText(profile, "1 shared interests");
		waitForText(profile, "1 shared friends");
		click(profile, R.id.buttonShareInterest);
		Activity shared = next();
		assertEquals(ViewShareFriendActivity.class, shared.getClass());
		GridView grid = (GridView) shared.findViewById(R.id.shareFirendGrid);
		assertEquals(1, grid.getAdapter().getCount());
		assertTrue(textOf(grid.getAdapter().getView(0, null, grid)).contains("Hiking"));
		assertTrue(textOf(shared.findViewById(R.id.titleBarText)).contains("Shared interests"));

		click(profile, R.id.buttonShareFriend);
		// The mutual-friends dialog offers a purchase, and its button leads to the shop.
		assertTrue(dialogText().contains("Mutual friends"));
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonPurchase).performClick();
		idle();
		assertEquals(ShopActivity.class, next().getClass());
	}

	/**
	 * Builds one interest entry with the given id and name and a fixed Sport category, in the form
	 * the profiles' interests arrays hold.
	 */
	private static JSONObject interest(String id, String name) {
		JSONObject item = new JSONObject();
		Backend.put(item, "id", id);
		Backend.put(item, "name", name);
		Backend.put(item, "category", "Sport");
		return item;
	}
}
