/*
 * Loads one page in a WebView with a back button, taking the page and its title from the intent
 * extras.
 */
package com.dalviza.avalable.ui.activity.n;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalviza.avalable.ui.activity.BaseActivity;
import com.dalviza.avalable.ui.activity.R;
import com.dalviza.avalable.view.TextViewPlus;

/**
 * Shows the page of the "url" extra under the "title" extra. It is opened before sign-in too, so
 * it extends BaseActivity rather than MainActivity.
 */
public class SettingWebViewActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_webview);

		TextViewPlus titleBarText = (TextViewPlus) findViewById(R.id.titleBarText);
		// A missing extra gives null, and a TextView shows null text as empty.
		titleBarText.setText(getIntent().getStringExtra("title"));

		WebView webView = (WebView) findViewById(R.id.webView);
		// Links and redirects stay in this view instead of opening the browser.
		webView.setWebViewClient(new WebViewClient());
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onButtonClick(View v) {
		switch (v.getId()) {
		// Back goes through the application's back handling rather than finish() alone.
		case R.id.buttonBack:
			APP().back(this);
			break;
		}
	}

	@Override
	protected String trackerCategory() {
		return "Setting web view";
	}

	@Override
	protected void onPause() {
		checkFinish();
		super.onPause();
	}
}
