package com.samsung.android.sdk.look.cocktailbar;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Samsung edge screen (cocktail bar) provider base class, which is not served by
 * Maven Central. It turns the stand-in host's broadcasts below into the callbacks: ACTION_ENABLED
 * and ACTION_DISABLED carry the panel id in EXTRA_COCKTAIL_ID, ACTION_UPDATE may carry the ids to
 * update in EXTRA_COCKTAIL_IDS (else every enabled panel of this provider), and
 * ACTION_VISIBILITY_CHANGED carries EXTRA_COCKTAIL_ID and EXTRA_VISIBILITY. Other actions are
 * ignored.
 */
public class SlookCocktailProvider extends BroadcastReceiver {

    public static final String ACTION_ENABLED = "cocktailbar.action.ENABLED";
    public static final String ACTION_DISABLED = "cocktailbar.action.DISABLED";
    public static final String ACTION_UPDATE = "cocktailbar.action.UPDATE";
    public static final String ACTION_VISIBILITY_CHANGED = "cocktailbar.action.VISIBILITY_CHANGED";
    public static final String EXTRA_COCKTAIL_ID = "cocktailId";
    public static final String EXTRA_COCKTAIL_IDS = "cocktailIds";
    public static final String EXTRA_VISIBILITY = "visibility";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        SlookCocktailManager manager = SlookCocktailManager.getInstance(context);
        ComponentName provider = new ComponentName(context, getClass());
        int cocktailId = intent.getIntExtra(EXTRA_COCKTAIL_ID, 0);
        if (ACTION_ENABLED.equals(action)) {
            manager.enable(cocktailId, provider);
            onEnabled(context);
            onUpdate(context, manager, new int[] { cocktailId });
        } else if (ACTION_DISABLED.equals(action)) {
            manager.disable(cocktailId);
            onDisabled(context);
        } else if (ACTION_UPDATE.equals(action)) {
            int[] ids = intent.getIntArrayExtra(EXTRA_COCKTAIL_IDS);
            onUpdate(context, manager, ids != null ? ids : manager.getCocktailIds(provider));
        } else if (ACTION_VISIBILITY_CHANGED.equals(action)) {
            onVisibilityChanged(context, cocktailId, intent.getIntExtra(EXTRA_VISIBILITY, 0));
        }
    }

    public void onEnabled(Context context) {
    }

    public void onDisabled(Context context) {
    }

    public void onUpdate(Context context, SlookCocktailManager cocktailManager, int[] cocktailIds) {
    }

    public void onVisibilityChanged(Context context, int cocktailId, int visibility) {
    }
}
