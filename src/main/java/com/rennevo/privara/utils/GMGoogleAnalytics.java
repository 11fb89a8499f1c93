package com.rennevo.privara.utils;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Wrapper around the Google Analytics tracker
 *
 */
public class GMGoogleAnalytics {

    /**
     * Eagerly created singleton; the tracker stays null until initializeTracker is called.
     */
    private static GMGoogleAnalytics mInstance = new GMGoogleAnalytics();
    private Tracker mTracker;

    public static GMGoogleAnalytics getInstance() {
        return mInstance;
    }

    public void initializeTracker(String trackerId, Context context) {
        mTracker = GoogleAnalytics.getInstance(context).newTracker(trackerId);
        // Turns on advertising id collection for all hits sent through this tracker.
        mTracker.enableAdvertisingIdCollection(true);

    }

    /**
     * For User Action tracking. Send data and value
     * @param category category from const file
     * @param action action from const file
     * @param label label or prefered format
     * @param value value
     */
    public void sendGAUserAction(String category, String action, String label, long value) {
        // Events are silently dropped before initialization.
        if (mTracker == null)
            return;
        // The screen name is cleared so an event is not attributed to the last screen that was
        // viewed.
        mTracker.setScreenName(null);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }

    /**
     * For User Action tracking. Send only data
     * @param category category from const file
     * @param action action from const file
     * @param label label from const file
     */
    public void sendGAUserAction(String category, String action, String label) {
        if (mTracker == null)
            return;
        mTracker.setScreenName(null);
        mTracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    /**
     * for open screen action
     * @param screenName prepare pre calculated string in caller
     */
    public void sendGAScreen(String screenName) {
        if (mTracker == null)
            return;
        // The screen name stays set on the shared tracker until an event send clears it.
        mTracker.setScreenName(screenName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

}
