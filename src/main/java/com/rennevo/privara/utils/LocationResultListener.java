package com.rennevo.privara.utils;

import android.location.Location;

/**
 * The base interface for location update result. Derivates implements own OnLocationUpdate
 */
public interface LocationResultListener {
    /**
     * Called with each location update delivered to the listener.
     */
    public void OnLocationUpdate(Location location);
}
