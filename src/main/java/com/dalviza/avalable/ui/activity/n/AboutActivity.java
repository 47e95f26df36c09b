/*
 * Shows an about screen that fills in the installed version name and a created-by line, and goes
 * back to the previous screen when onButtonClick is called.
 */
package com.dalviza.avalable.ui.activity.n;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;

import com.dalviza.avalable.ui.activity.MainActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.TextViewPlus;

public class AboutActivity extends MainActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_avalable);
		TextViewPlus versionNameTextView = (TextViewPlus) findViewById(R.id.appVersionTextView);
		// The version name is read from the package manager for this app's own package; if that
		// lookup fails, the stack trace is printed and the text view keeps its layout text.
		try {
			versionNameTextView.setText(getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TextViewPlus createdByText = (TextViewPlus) findViewById(R.id.createdByText);
		createdByText.setText(getString(R.string.CREATED_BY,
				getString(R.string.COMPANY_NAME)));
	}

	@Override
	public void onButtonClick(View v) {
		APP().back(this);

	}

	@Override
	protected String trackerCategory() {
		return "About avalable";
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}
}
