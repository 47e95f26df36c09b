/*
 * Adds a session check after BaseActivity's resume: a stored invalid-token flag, or no profile in
 * memory and none loadable from the database, logs the user out and opens WalkthroughActivity.
 */
package com.dalviza.avalable.ui.activity;

import android.content.Intent;

import com.dalviza.avalable.ui.activity.n.WalkthroughActivity;

public abstract class MainActivity extends BaseActivity {

	@Override
	protected void onResume() {
		super.onResume();
		boolean invalidToken = APP().getDBBoolean("USER_INVARID_TOKEN_RELOGIN");
		if (invalidToken || (APP().getMyProfile() == null && !getServices().loadMyProfileFromDB())) {
			APP().logout(this);
			APP().nextNotBack(this, new Intent(this, WalkthroughActivity.class));
		}
	}

}
