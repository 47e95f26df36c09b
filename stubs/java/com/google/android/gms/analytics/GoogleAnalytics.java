// Stand-in for Google Play services analytics (GoogleAnalytics): nothing leaves the device. Every
// hit a Tracker sends is kept, in order, in a list a test can read (getSentHits).
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GoogleAnalytics {
	private static GoogleAnalytics instance;
	private static final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	private GoogleAnalytics() {
	}

	/**
	 * The context is ignored by this stub.
	 */
	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/** Every hit sent so far by any tracker, oldest first. */
	public static synchronized List<Map<String, String>> getSentHits() {
		return new ArrayList<Map<String, String>>(sentHits);
	}

	public static synchronized void clearSentHits() {
		sentHits.clear();
	}

	static synchronized void keep(Map<String, String> hit) {
		sentHits.add(hit);
	}
}
