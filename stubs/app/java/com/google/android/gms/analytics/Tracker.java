/*
 * Stand-in for Google Analytics' Tracker (see GoogleAnalytics): keeps every hit it is sent, with
 * the screen name that was set at the time.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	public final String trackingId;

	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public synchronized void send(Map<String, String> hit) {
		Map<String, String> kept = new HashMap<String, String>(hit);
		if (screenName != null)
			kept.put("screen", screenName);
		hits.add(kept);
	}
}
