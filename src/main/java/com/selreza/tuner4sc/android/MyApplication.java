/*
 * Application object that builds analytics trackers on first request, one for each TrackerName,
 * and keeps them cached for the life of the application.
 */
package com.selreza.tuner4sc.android;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication
  extends Application
{
  // Takes the characters at even positions from the first id and at odd positions from the second
  private String get_obfus(String first, String second)
  {
    String result = "";
    // The result's length follows first; with first "abcd" and second "wxyz" the loop takes a, x,
    // c, z and gives "axcz", skipping odd positions past the end of second.
    for (int i = 0; i < first.length(); i += 2)
    {
      result = String.valueOf(result) + first.charAt(i);
      if (i + 1 < second.length()) {
        result = String.valueOf(result) + second.charAt(i + 1);
      }
    }
    return result;
  }
  
  private static final String PROPERTY_ID1 = "UA-00000000-1";
  private static final String PROPERTY_ID2 = "UA-00000000-2";
  private static final String TAG = "MyApp";
  /**
   * Filled only by getTracker; an entry, once added, is never replaced or removed.
   */
  HashMap<TrackerName, Tracker> mTrackers;
  
  public MyApplication()
  {
    this.mTrackers = new HashMap<>();
  }
  
  /**
   * Synchronized, so two threads asking for the same name build only one tracker.
   */
  synchronized Tracker getTracker(TrackerName trackerName)
  {
    if (!this.mTrackers.containsKey(trackerName))
    {
      GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
      Tracker tracker;
      if (trackerName == TrackerName.APP_TRACKER) {
        tracker = analytics.newTracker(R.xml.app_tracker);
      } else if (trackerName == TrackerName.GLOBAL_TRACKER) {
        // The global tracker gets an id built by get_obfus, while the app and ecommerce trackers
        // come from XML resources.
        tracker = analytics.newTracker(get_obfus(PROPERTY_ID2, PROPERTY_ID1));
      } else {
        tracker = analytics.newTracker(R.xml.ecommerce_tracker);
      }
      this.mTrackers.put(trackerName, tracker);
    }
    return this.mTrackers.get(trackerName);
  }
  
  public static int GENERAL_TRACKER = 0;
  
  public enum TrackerName
  {
    APP_TRACKER,  GLOBAL_TRACKER,  ECOMMERCE_TRACKER;
  }
}
