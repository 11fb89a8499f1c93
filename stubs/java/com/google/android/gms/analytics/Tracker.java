package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Google Play services analytics tracker: every hit is logged and kept in HITS,
 * with the tracking id and the current screen name added; nothing leaves the device.
 */
public class Tracker {

    /** Every hit sent through any tracker, oldest first. */
    public static final List<Map<String, String>> HITS = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final String mTrackingId;
    private String mScreenName;
    private boolean mAdvertisingIdCollection;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        mAdvertisingIdCollection = enabled;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        hit.put("trackingId", mTrackingId);
        hit.put("advertisingIdCollection", String.valueOf(mAdvertisingIdCollection));
        if (mScreenName != null) hit.put("screenName", mScreenName);
        HITS.add(hit);
        Log.d("Tracker", "hit " + hit);
    }
}
