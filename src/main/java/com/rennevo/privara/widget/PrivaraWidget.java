/*
 * A home-screen widget provider that turns update requests into queued jobs and keeps
 * GMScreenStateService running only while stored widgets exist. onUpdate starts that service, and
 * onDeleted drops each removed widget's stored data, then stops the service once none is left.
 * onReceive handles UPDATE_REQ itself: it reads the widget's settings from the intent and passes
 * them to updateWidget, which enqueues a job on PrivaraInformService. Every other action goes to
 * the base class, which calls the standard widget callbacks.
 */
package com.rennevo.privara.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.rennevo.privara.service.GMScreenStateService;
import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.utils.PreferencesManager;

import ru.privara.gmlog.GMLog;

public class PrivaraWidget extends AppWidgetProvider
{

    /**
     * Extra keys shared by UPDATE_REQ broadcasts and the job intents sent to PrivaraInformService,
     * so the sender and the service must use these same names.
     */
    public static final String ARG_LOCATION_ID = "LOCATION_ID";
    public static final String ARG_WIDGET_ID = "WIDGET_ID";
    public static final String ARG_TYPE_ID = "TYPE_ID";
    public static final String ARG_LOCATION_NAME = "LOCATION_NAME";
    public static final String ARG_ALPHA = "ALPHA";
    private final String LOG_TAG = "PrivaraWidget";

    /**
     * Custom broadcast action handled in onReceive; UPDATE_WIDGET is the different action set on
     * the job intent that goes to the service.
     */
    public static final String UPDATE_REQ = "com.privara.widget.UPDATE";
    public static final String UPDATE_WIDGET = "com.privara.widget.UPDATE_WIDGET";

    /**
     * Packs one widget's settings into an intent for PrivaraInformService, which does the actual
     * update work.
     */
    private void updateWidget(Context context, int widget_id, int location_id, String type_id, String name,
                              boolean alpha, int type)
    {
        Intent widgetAlarm = new Intent(context, PrivaraInformService.class);
        widgetAlarm.setAction(UPDATE_WIDGET);
        widgetAlarm.putExtra("WIDGET_UPDATE_TYPE", PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
        widgetAlarm.putExtra(ARG_WIDGET_ID, widget_id);
        widgetAlarm.putExtra(ARG_LOCATION_ID, location_id);
        widgetAlarm.putExtra(ARG_TYPE_ID, type_id);
        widgetAlarm.putExtra(ARG_LOCATION_NAME, name);
        widgetAlarm.putExtra(ARG_ALPHA, alpha);
        // This uses the same key as the put above, and the later put replaces the earlier value,
        // so the service receives the type argument.
        widgetAlarm.putExtra("WIDGET_UPDATE_TYPE", type);

        // Отправляем сервису информирования о погоде.
        PrivaraInformService.enqueueWork(context, widgetAlarm);
    }

    @Override
    public void onDisabled(Context context)
    {
        GMLog.send_d(LOG_TAG, "OnDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context)
    {
        GMLog.send_d(LOG_TAG, "OnEnabled");
        super.onEnabled(context);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        GMLog.send_d(LOG_TAG, "OnDeleted");

        for (int appWidgetId : appWidgetIds)
        {
            // Stored settings are removed for every deleted id before the emptiness check below,
            // so that check sees the remaining widgets only.
            PreferencesManager.removeWidgetData(appWidgetId);
        }

        // The check runs after the ids are removed, so no stored widget left means the screen
        // state service is no longer needed.
        if (PreferencesManager.readWidgetDataArray().size() == 0)
        {
            GMLog.send_i(LOG_TAG, "Останавливаем GMScreenStateService.");
            Intent intent = new Intent(context, GMScreenStateService.class);
            context.stopService(intent);
        }
        super.onDeleted(context, appWidgetIds);
    }


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        GMLog.send_i(LOG_TAG, "onUpdate");

        // From Android 8.0 an app in the background can't start a plain service, so the foreground
        // variant is used on those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, GMScreenStateService.class));
        } else {
            context.startService(new Intent(context, GMScreenStateService.class));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        GMLog.send_d(LOG_TAG, "OnReceive: " + action);

        // Any action other than UPDATE_REQ goes to the base class, which routes the standard
        // widget broadcasts to onUpdate, onDeleted, onEnabled and onDisabled.
        if (action.equals(UPDATE_REQ))
        {
            // Defaults when an extra is missing: an invalid widget id, location -2 and alpha true;
            // the two string extras come back null.
            final int widgetId = intent.getIntExtra(ARG_WIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            final int locationID = intent.getIntExtra(ARG_LOCATION_ID, -2);
            final String locationName = intent.getStringExtra(ARG_LOCATION_NAME);
            final String locationTypeId = intent.getStringExtra(ARG_TYPE_ID);
            final boolean alpha = intent.getBooleanExtra(ARG_ALPHA, true);

            GMLog.send_d(LOG_TAG, "Request update for widget " + widgetId + " location_id = " + locationID);

            // Every request that arrives through UPDATE_REQ is queued as a user-requested update.
            updateWidget(context, widgetId, locationID, locationTypeId, locationName, alpha, PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
        } else
            super.onReceive(context, intent);

    }
}
