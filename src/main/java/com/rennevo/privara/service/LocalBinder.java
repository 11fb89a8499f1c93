package com.rennevo.privara.service;

import android.os.Binder;

/**
 * Binder for a service that runs in the same process; it holds the service it was made for.
 */
public class LocalBinder<S> extends Binder {

    private final S mService;

    public LocalBinder(S service) {
        mService = service;
    }
}
