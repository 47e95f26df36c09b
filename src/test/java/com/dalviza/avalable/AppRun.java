package com.dalviza.avalable;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dalviza.avalable.backend.Backend;
import com.dalviza.avalable.billing.util.IabHelper;
import com.dalviza.avalable.database.DBHelper;
import com.dalviza.avalable.twitter.TwitterServices;
import com.facebook.FacebookStandIn;
import com.dalviza.avalable.ui.activity.n.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
		AvalableApplication.activitieStack.clear();
		app.clearTempCache();
		TwitterServices.twitter = null;
		FacebookStandIn.reset();
		IabHelper.clearBoughtForTest();
		backend = Backend.start(app);
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Starts the launcher as the home screen does and returns the screen it leads to. */
	protected Activity launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName(app, LoadingActivity.class.getName());
		Robolectric.buildActivity(LoadingActivity.class, intent).setup();
		return next();
	}

	/** An account on the backend with a full profile (photo and match answers), as after sign-up. */
	protected Backend.User givenUser(String name) {
		Backend.User user = backend.addUser(name.toLowerCase() + "@example.com", "secret");
		Backend.put(user.profile, "user_display_name", name);
		Backend.put(user.profile, "user_gender", 1);
		Backend.put(user.profile, "user_city", "Bangkok");
		Backend.put(user.profile, "user_image_profile", backend.saveImage(new byte[] { 1 }));
		Backend.put(user.profile, "user_matching_answers", "A,B,A,B,A");
		Backend.put(user.profile, "user_coins", 0);
		Backend.put(user.profile, "user_verified_profile_status", 1);
		return user;
	}

	/** Launches the app as the user did sign in before (its stored id and token), to the timeline. */
	protected Activity launchSignedIn(Backend.User user) {
		backend.signIn(user);
		app.setDBString("user_id", user.id);
		app.setDBString("token", user.token);
		return launch();
	}

	/** Waits until the app starts a screen, then creates and shows it. */
	@SuppressWarnings("unchecked")
	protected Activity next() {
		final Intent[] started = new Intent[1];
		waitFor("a screen to start", new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(app).getNextStartedActivity();
				return started[0] != null;
			}
		});
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(started[0].getComponent().getClassName());
			return Robolectric.buildActivity(type, started[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main thread, moving its clock on, until the condition holds (10 s at most). */
	protected void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 10000;
		try {
			while (System.currentTimeMillis() < end) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				if (condition.call()) {
					return;
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("timed out waiting for " + what);
	}

	/** Clicks the view with this id, as a tap does. */
	protected void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Waits for a dialog to show and returns the text of all its text views. */
	protected String dialogText() {
		waitFor("a dialog", new Callable<Boolean>() {
			public Boolean call() {
				Dialog dialog = ShadowDialog.getLatestDialog();
				return dialog != null && dialog.isShowing();
			}
		});
		return textOf(ShadowDialog.getLatestDialog().getWindow().getDecorView());
	}

	/** The text that the view and its children show. */
	protected static String textOf(View view) {
		StringBuilder text = new StringBuilder();
		collect(view, text);
		return text.toString();
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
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
