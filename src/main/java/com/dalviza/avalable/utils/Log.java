/*
 * Routes log calls to android.util.Log, but only while the shared DEBUG flag is true. The i,
 * e(String), d(String) and d(String, Throwable) variants also drop messages that Utils.empty
 * reports as empty; v and w do not check.
 */
package com.dalviza.avalable.utils;

public class Log {
	/**
	 * Static and mutable, false at start, so nothing is logged until some code sets it to true.
	 */
	public static boolean DEBUG = false;

	public static void i(String TAG, String msg) {
		if (!Utils.empty(msg))
			if (DEBUG)
				android.util.Log.i(TAG, msg);
	}

	public static void e(String TAG, String msg) {
		if (!Utils.empty(msg))
			if (DEBUG)
				android.util.Log.e(TAG, msg);
	}

	/**
	 * With a null throwable the message becomes "Error " followed by the tag; otherwise it is the
	 * throwable's own message.
	 */
	public static void e(String TAG, Throwable e) {
		if (DEBUG)
			android.util.Log.e(TAG,
					e == null ? ("Error " + TAG) : e.getMessage(), e);
	}

	public static void d(String TAG, String msg) {
		if (!Utils.empty(msg))
			if (DEBUG)
				android.util.Log.d(TAG, msg);
	}

	public static void v(String TAG, String msg) {
		if (DEBUG)
			android.util.Log.v(TAG, msg);
	}
	
	public static void d(String TAG, Throwable e) {
		
		if (DEBUG)
			android.util.Log.d(TAG,
					e == null ? ("Error " + TAG) : e.getMessage(), e);
	}
	
	public static void d(String TAG, String msg, Throwable e) {
		if (!Utils.empty(msg))
			if (DEBUG)
				android.util.Log.d(TAG, msg, e);
	}

	public static void w(String TAG, String msg) {
		if (DEBUG)
			android.util.Log.w(TAG, msg);
	}
	
	
}
