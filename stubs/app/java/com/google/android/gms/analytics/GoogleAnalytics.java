/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics, served by no registry): only
 * the members the app calls. Trackers are made from a tracking id or from a tracker
 * configuration xml (its ga_trackingId string); each keeps the hits it is sent, in memory.
 * Nothing leaves the device.
 */
package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

public class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private final Context context;

	private GoogleAnalytics(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null)
			instance = new GoogleAnalytics(context);
		return instance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}

	/**
	 * A tracker for the ga_trackingId string of the given xml resource.
	 */
	public Tracker newTracker(int configResId) {
		String trackingId = null;
		try {
			XmlResourceParser parser = context.getResources().getXml(configResId);
			while (parser.next() != XmlResourceParser.END_DOCUMENT) {
				if (parser.getEventType() == XmlResourceParser.START_TAG
						&& "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
					trackingId = parser.nextText();
			}
			parser.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new Tracker(trackingId);
	}
}
