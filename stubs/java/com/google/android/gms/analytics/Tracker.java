// Stand-in for Google Play services analytics (Tracker): a sent hit is kept by GoogleAnalytics
// with the tracking id and the screen name set at the time ("trackingId", "screenName").
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		// The SDK keys the tracking id and screen name as &tid and &cd; here they are plain words.
		hit.put("trackingId", trackingId);
		synchronized (this) {
			if (screenName != null) {
				hit.put("screenName", screenName);
			}
		}
		GoogleAnalytics.keep(hit);
	}

	public synchronized void setScreenName(String screenName) {
		this.screenName = screenName;
	}
}
