package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Stand-in for Google Play services analytics (not served by Maven Central): hands out trackers
 * that record and log their hits and send nothing.
 */
public class GoogleAnalytics {

    private static final GoogleAnalytics sInstance = new GoogleAnalytics();

    public static GoogleAnalytics getInstance(Context context) {
        return sInstance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }
}
