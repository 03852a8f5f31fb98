// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics SDK, not served here;
// shortened in the app to com.google.android.gms.a.f). It sends nothing: each hit is only logged
// (android.util.Log, tag "Analytics") with the screen name it would carry.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String trackingId;
	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * Ignored here, while the SDK's tracker then collects the advertising id for its hits.
	 */
	public void enableAdvertisingIdCollection(boolean enabled) {
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> hit) {
		Log.i("Analytics", "would send to " + trackingId + " (screen " + screenName + "): " + hit);
	}
}
