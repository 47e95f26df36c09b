/*
 * The dialog owns one WebView, built in onCreate, and a TwitterWebViewClient that watches where it
 * navigates. The cancel listener and the client callbacks all go through answer(), which holds the
 * shared answered flag, so the listener is called at most once. The caller's loadingDialog is
 * closed after a page finishes, on an error, or on cancel.
 */
package com.dalviza.avalable.twitter;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Full-screen web page for Twitter's authorization. When the page sends the browser to
 * TwitterServices.CALLBACK_URL, that address (with its oauth_verifier) goes to onComplete; a
 * refusal or backing out goes to noAuthentication and a page that fails to load to onError. The
 * listener hears one of them once, and the dialog then closes.
 */
public class TwitterDialog extends Dialog {

	private final String authUrl;
	private final TwitterServices.TwitterCallback listener;
	private final Dialog loadingDialog;
	/**
	 * Set by the first answer() call and never cleared.
	 */
	private boolean answered = false;

	public TwitterDialog(Activity activity, String authUrl, TwitterServices.TwitterCallback listener,
			Dialog loadingDialog) {
		super(activity);
		this.authUrl = authUrl;
		this.listener = listener;
		this.loadingDialog = loadingDialog;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		WebView webView = new WebView(getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new TwitterWebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		// Without this the dialog window wraps its content; with it the page fills the screen.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		// A back press or outside touch cancels the dialog. A cancel after a callback has already
		// gone out sends nothing more.
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dismissLoading();
				if (answer())
					listener.noAuthentication();
			}
		});

		webView.loadUrl(authUrl);
	}

	/**
	 * True only the first time, so the listener is answered once.
	 */
	private boolean answer() {
		if (answered)
			return false;
		answered = true;
		return true;
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
	}

	private class TwitterWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the callback address, which serves
			// only as a signal; the whole URL, query included, reaches onComplete.
			if (url.startsWith(TwitterServices.CALLBACK_URL)) {
				// Twitter adds "denied" instead of oauth_verifier when the user refuses.
				if (answer()) {
					if (url.contains("denied="))
						listener.noAuthentication();
					else
						listener.onComplete(url);
				}
				// dismiss does not fire the cancel listener, so no second answer comes from there.
				dismiss();
				return true;
			}
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissLoading();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissLoading();
			// onError is heard only if no other answer was sent first.
			if (answer())
				listener.onError(description);
			dismiss();
		}
	}
}
