/*
 * Base class for the app's Robolectric tests. Before each test it clears the app's static state
 * and starts a new Backend, which is stopped after the test. next, show and started take the
 * intent the app last started and build that activity. Every wait goes through waitFor, which
 * moves the main looper on in 100 ms steps until its condition holds. The remaining helpers find,
 * read and tap views by their text, drive dialogs, popups and returned results, and make test
 * data.
 */
package com.dalviza.avalable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.dialog.MenuItem;
import com.dalviza.avalable.twitter.TwitterServices;
import com.facebook.FacebookStandIn;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.n.LoadingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as a user does, under Robolectric, against the local backend replacement: a fresh
 * backend per test, the launcher started as a fresh install starts it, and each screen followed
 * to the one it opens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppRun {

	protected AvalableApplication app;
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		app = (AvalableApplication) RuntimeEnvironment.getApplication();
		// The app keeps these across runs of the one process; each test starts as a fresh install.
		DBHelper.dbHelper = null;
		AvalableApplication.activityStack.clear();
		app.clearTempCache();
		TwitterServices.twitter = null;
		FacebookStandIn.reset();
		IabHelper.clearBoughtForTest();
		// The backend is started last, once the app's state is clear; tests read and change it
		// through the backend field.
		backend = Backend.start(app);
	}

	@After
	public void stopBackend() {
		// Runs after every test, failed or not, so each test's backend ends with it.
		backend.stop();
	}

	/** Starts the launcher as the home screen does and returns the screen it leads to. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LoadingActivity.class.getName());
		// setup takes the activity through create, start, resume and visible. The loading screen
		// then starts the next screen, which next() picks up.
		Robolectric.buildActivity(LoadingActivity.class, intent).setup();
		return next();
	}

	/** An account on the backend with a full profile (photo and match answers), as after sign-up. */
	protected Backend.User givenUser(String name) {
		// The e-mail is the lowercased name at example.com and the password is always "secret";
		// tests sign in with these.
		Backend.User user = backend.addUser(name.toLowerCase() + "@example.com", "secret");
		Backend.put(user.profile, "user_display_name", name);
		Backend.put(user.profile, "user_gender", 1);
		Backend.put(user.profile, "user_city", "Bangkok");
		Backend.put(user.profile, "user_image_profile", backend.saveImage(new byte[] { 1 }));
		// With these answers and the profile photo, the signed-in launch goes to the timeline.
		// Tests that clear the answers get the match test, and tests that remove the photo get
		// profile recreation.
		Backend.put(user.profile, "user_matching_answers", "A,B,A,B,A");
		Backend.put(user.profile, "user_coins", 0);
		Backend.put(user.profile, "user_verified_profile_status", 1);
		return user;
	}

	/** Launches the app as the user did sign in before (its stored id and token), to the timeline. */
	protected Activity launchSignedIn(Backend.User user) {
		// signIn gives the user a current token on the backend, which is then stored as the app
		// keeps it after a real sign-in.
		backend.signIn(user);
		app.setDBString("user_id", user.id);
		app.setDBString("token", user.token);
		return launch();
	}

	/** Waits until the app starts a screen, then creates and shows it. */
	protected Activity next() {
		return show().get();
	}

	/** Waits until the app starts a screen and shows it, keeping its controller. */
	@SuppressWarnings("unchecked")
	protected ActivityController<? extends Activity> show() {
		Intent intent = started();
		try {
			// The class is loaded from the intent's component name, so the built activity has the
			// app's own type; a missing class fails the test.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for the app to start a screen and returns its intent (the screen is not created). */
	protected Intent started() {
		// A one-element array lets the anonymous Callable hand back the intent.
		// getNextStartedActivity removes the intent from the queue, so each started screen is
		// taken once.
		final Intent[] started = new Intent[1];
		waitFor("a screen to start", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Runs what the main thread has queued. */
	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main thread, moving its clock on, until the condition holds (10 s at most). */
	protected void waitFor(String what, Callable<Boolean> condition) {
		// The limit is ten seconds of wall time, not of the looper's clock.
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				// Each round moves the main looper's clock on by 100 ms, running what falls due,
				// then checks the condition.
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (condition.call()) {
					return;
				}
				// The short real sleep gives other threads, such as the local backend answering a
				// request, time to run between rounds.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// A condition or sleep that throws fails the test at once, with that exception as the
			// cause.
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what);
	}

	/** Waits until the screen shows this text. */
	protected void waitForText(Activity activity, String text) {
		waitForText(activity.getWindow().getDecorView(), text);
	}

	/** Waits until the view or its children show this text. */
	protected void waitForText(final View view, final String text) {
		waitFor("\"" + text + "\"", new Callable<Boolean>() {
			public Boolean call() {
				return textOf(view).contains(text);
			}
		});
	}

	/** Clicks the view with this id, as a tap does. */
	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		// Runs what the click posted before the caller checks the screen.
		idle();
	}

	/**
	 * Sets the text directly, with no key events and no idle. Text listeners run at once, but work
	 * they post waits for the next idle or wait.
	 */
	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits for a dialog to show and returns the text of all its text views. */
	protected String dialogText() {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				// Only the latest dialog is checked; an earlier one still showing is not.
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** Waits for a dialog that shows this text. */
	protected void waitForDialog(final String text) {
		waitFor("a dialog saying " + text, new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing() && textOf(dialog.getWindow().getDecorView()).contains(text);
			}
		});
	}

	/** Waits for a view showing exactly this text (not one being typed) and taps it. */
	protected void tap(Activity activity, final String text) {
		final View root = activity.getWindow().getDecorView();
		final View[] found = new View[1];
		// find runs again on each round, so a view that appears later is found; the array carries
		// it out of the Callable.
		waitFor("\"" + text + "\" to show", new Callable<Boolean>() {
			public Boolean call() {
				return (found[0] = find(root, text)) != null;
			}
		});
		found[0].performClick();
		idle();
	}

	private static View find(View view, String text) {
		// A view that is not visible is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Text fields are left out, so tapping "Dave" after typing "da" never taps the search box
		// itself. The match must be exact.
		if (view instanceof TextView && !(view instanceof EditText) && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			// The search is depth first in child order, so the first match in that order wins.
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static boolean shows(Activity activity, String text) {
		return textOf(activity.getWindow().getDecorView()).contains(text);
	}

	/** Taps the item with this title in the popup menu on screen. */
	protected void choose(String title) {
		idle();
		ListView list = popupList();
		for (int i = 0; i < list.getCount(); i++) {
			if (title.equals(((MenuItem<?>) list.getItemAtPosition(i)).getTitle())) {
				// The row view is built fresh from the adapter, and the position also serves as
				// the id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				idle();
				return;
			}
		}
		throw new AssertionError("no item " + title);
	}

	/** The list of the popup menu on screen. */
	protected ListView popupList() {
		PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		// Uses the type search, which, unlike the text search, also looks inside views that are
		// not visible.
		return find(popup.getContentView(), ListView.class);
	}

	private static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				T found = find(group.getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits for the screen to end, then hands its result to the screen that started it, as the system does. */
	protected void returnResult(final Activity from, Activity to) {
		assertNotSame(from, to);
		waitFor(from.getClass().getSimpleName() + " to end", new Callable<Boolean>() {
			public Boolean call() {
				return from.isFinishing();
			}
		});
		// from's own intent stands for the request; its result code and data are those it set
		// before finishing.
		shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
		idle();
	}

	/** On the photo gallery screen: opens the first album and waits until it shows the gallery's photos. */
	protected GridView openAlbum(Activity gallery) {
		ListView albums = (ListView) gallery.findViewById(R.id.albumListView);
		// The album opens from a click on the name in its first row, which is built straight from
		// the adapter.
		albums.getAdapter().getView(0, null, albums).findViewById(R.id.textName).performClick();
		final GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
		waitFor("the album's photos", new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter().getCount() == Gallery.photos.size();
			}
		});
		return grid;
	}

	/** The id of the sticker collection with this name. */
	protected String collection(String name) {
		for (JSONObject collection : backend.chat.collections.values()) {
			// optString gives "" for a missing name, so a collection without one never matches.
			if (collection.optString("name").equals(name)) {
				return collection.optString("collection_id");
			}
		}
		throw new AssertionError(name);
	}

	/** A JPEG of one colour. */
	protected static byte[] jpeg(int width, int height, int color) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/** A GPS fix at this place, taken now. */
	protected static Location place(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The text that the view and its children show. */
	protected static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		// Views that are not visible add nothing, nor do their children, so hidden text never
		// satisfies a wait.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			// Each non-empty text ends with a newline, in depth-first order, so a search
			// containing a newline can span two views.
			text.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), text);
			}
		}
	}
}
