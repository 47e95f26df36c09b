/*
 * A WebView that starts loading the given path as soon as it is built.
 */
package com.dalviza.avalable.view;

import android.content.Context;
import android.webkit.WebView;

public class GifWebView extends WebView {

	public GifWebView(Context context, String path) {
		super(context);
		this.loadUrl(path);
	}

}
