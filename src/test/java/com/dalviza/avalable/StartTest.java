package com.dalviza.avalable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.CreateAccountActivity;
import com.dalviza.avalable.ui.activity.m.SigninActivity;
import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;

import org.junit.Test;

public class StartTest extends AppRun {

	@Test
	public void freshInstallLandsOnTheWalkthrough() {
		Activity walkthrough = launch();
		assertEquals(WalkthroughActivity.class, walkthrough.getClass());
		assertTrue(textOf(walkthrough.getWindow().getDecorView()).contains("Create account"));

		click(walkthrough, R.id.buttonLogin);
		assertEquals(SigninActivity.class, next().getClass());
		click(walkthrough, R.id.buttonCreateAccount);
		assertEquals(CreateAccountActivity.class, next().getClass());
	}
}
