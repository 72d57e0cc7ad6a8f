package com.selreza.tuner4sc.android;

public enum MyApplication$TrackerName
{
  /**
   * Keys for getTracker; each value maps to one cached tracker.
   */
  APP_TRACKER,  GLOBAL_TRACKER,  ECOMMERCE_TRACKER;
}
