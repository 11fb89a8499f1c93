package com.samsung.android.sdk.look.cocktailbar;

import android.content.ComponentName;
import android.content.Context;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Samsung edge screen (cocktail bar) host, which is not served by Maven Central.
 * One manager per process keeps the ids of the enabled panels, each with its provider, and the
 * last RemoteViews given to each id. SlookCocktailProvider enables and disables the ids when it
 * receives its broadcasts.
 */
public class SlookCocktailManager {

    private static final SlookCocktailManager sInstance = new SlookCocktailManager();

    private final Map<Integer, ComponentName> mProviders = new HashMap<Integer, ComponentName>();
    private final Map<Integer, RemoteViews> mViews = new HashMap<Integer, RemoteViews>();

    public static SlookCocktailManager getInstance(Context context) {
        return sInstance;
    }

    /** Ids of the enabled panels of the provider, in no particular order. */
    public synchronized int[] getCocktailIds(ComponentName provider) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Map.Entry<Integer, ComponentName> e : mProviders.entrySet()) {
            if (e.getValue().equals(provider)) ids.add(e.getKey());
        }
        int[] result = new int[ids.size()];
        for (int i = 0; i < result.length; i++) result[i] = ids.get(i);
        return result;
    }

    /** Views for an id that is not enabled are dropped, as a host has no panel to show them. */
    public synchronized void updateCocktail(int cocktailId, RemoteViews views) {
        if (mProviders.containsKey(cocktailId)) mViews.put(cocktailId, views);
    }

    /** The last views given to the enabled panel, or null. */
    public synchronized RemoteViews getCocktailViews(int cocktailId) {
        return mViews.get(cocktailId);
    }

    synchronized void enable(int cocktailId, ComponentName provider) {
        mProviders.put(cocktailId, provider);
    }

    synchronized void disable(int cocktailId) {
        mProviders.remove(cocktailId);
        mViews.remove(cocktailId);
    }
}
