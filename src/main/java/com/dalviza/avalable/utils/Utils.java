/*
 * Small static helpers for blank checks, device and build info, email checks, uri building, number
 * formatting and HTML snippets for styled text.
 */
package com.dalviza.avalable.utils;

import java.io.File;
import java.util.Locale;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;

public class Utils {

	/**
	 * Null and whitespace-only strings both count as empty.
	 */
	public static boolean empty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True when any of the strings is empty.
	 */
	public static boolean empty(String... s) {
		// A null array counts as empty, but a call with no strings returns false.
		if (s == null)
			return true;
		for (String v : s) {
			if (empty(v))
				return true;
		}
		return false;
	}

	public static boolean hasHoneycombMR1() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
	}

	/**
	 * The device's Android id.
	 */
	public static String getDeviceUUID(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static boolean isEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
	}

	/**
	 * A string that already holds a uri ("content://", "file://") is parsed as one, a plain path
	 * becomes a file uri. An empty string gives null.
	 */
	public static Uri toFilePathToUri(String path) {
		if (empty(path))
			return null;
		return path.contains("://") ? Uri.parse(path) : Uri.fromFile(new File(path));
	}

	/**
	 * The number with the given count of decimals, e.g. format(1.256, 2) is "1.26".
	 */
	public static String format(double value, int decimals) {
		// Locale.US keeps the decimal point as "." whatever the device locale is.
		return String.format(Locale.US, "%." + decimals + "f", value);
	}

	/**
	 * The text escaped as HTML in a font of the given color, bold if asked, with its line breaks
	 * kept as &lt;br&gt; if asked, and in the given font size unless it is null.
	 */
	public static String toHTML(String text, String color, boolean bold, boolean lineBreak, String size) {
		// The text is encoded first, so its &, < and > show as characters and only the tags added
		// below act as markup.
		String html = TextUtils.htmlEncode(text == null ? "" : text);
		if (lineBreak)
			html = html.replace("\n", "<br>");
		if (bold)
			html = "<b>" + html + "</b>";
		// Example: toHTML("a<b", "#fff", true, false, null) gives <font
		// color="#fff"><b>a&lt;b</b></font>.
		return "<font color=\"" + color + "\"" + (size == null ? "" : " size=\"" + size + "\"") + ">" + html + "</font>";
	}
}
