/*
 * Shows a five-page swipeable introduction and sends the user on to sign-in or account creation.
 * The app's logout routine runs during creation, before either choice is made.
 */
package com.dalviza.avalable.ui.activity.n;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.dalviza.avalable.adapter.ViewPagerAdapter;
import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.ui.activity.m.CreateAccountActivity;
import com.dalviza.avalable.ui.activity.m.SigninActivity;

public class WalkthroughActivity extends BaseActivity {

	private final String TAG = "WelcomeActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		ViewPagerAdapter adapter = new ViewPagerAdapter(this, viewpager);
		// The pages appear in the order listed.
		adapter.addView(this, R.layout.walkthrough_page_1, R.layout.walkthrough_page_2, R.layout.walkthrough_page_3, R.layout.walkthrough_page_4, R.layout.walkthrough_page_5);
		viewpager.setAdapter(adapter);

		new Thread() {
			@Override
			public void run() {
				APP().logout(WalkthroughActivity.this);
			}
		}.run();

	}

	@Override
	public void onButtonClick(View v) {

		Intent intent = null;
		// Ids other than the two buttons leave intent null, so the click does nothing.
		switch (v.getId()) {
		case R.id.buttonLogin:
			intent = new Intent(WalkthroughActivity.this, SigninActivity.class);
			break;

		case R.id.buttonCreateAccount:
			intent = new Intent(WalkthroughActivity.this, CreateAccountActivity.class);
			break;
		}
		if (intent != null) {
			APP().nextNotBack(this, intent);
		}
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}

	@Override
	protected String trackerCategory() {
		return "Walkthrough";
	}

}
