/*
 * Refreshes the stored widgets when the screen turns on. A single instance is kept in a static
 * field, so registering twice adds no second receiver and unregistering uses the same object. Each
 * screen-on queues one PrivaraInformService job per widget read from preferences.
 */
package com.rennevo.privara.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.widget.WidgetUpdateInfo;

import java.util.List;

import ru.privara.gmlog.GMLog;

/**
 * Обработчик включения экрана
 */

public class OnScreenStateChangeReceiver extends BroadcastReceiver {

    /**
     * Non-null exactly while the receiver is registered through the static methods below.
     */
    private static OnScreenStateChangeReceiver mReceiver = null;
    public static void registerOnScreenChangeReceiver(Context context) {
        if (mReceiver==null){
            mReceiver = new OnScreenStateChangeReceiver();
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(mReceiver, filter);
            GMLog.send_d("Privara Widget", "registerOnScreenChangeReceiver");
        }
    }

    public static void unregisterOnScreenChangeReceiver(Context context) {
        if (mReceiver!=null) {
            context.unregisterReceiver(mReceiver);
            // Cleared so that a later register call creates and registers a new receiver.
            mReceiver = null;
            GMLog.send_d("Privara Widget", "unregisterOnScreenChangeReceiver");
        }
    }
    public OnScreenStateChangeReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // An empty widget list read below queues no jobs.
        if (action.equalsIgnoreCase(Intent.ACTION_SCREEN_ON)) {
            List<WidgetUpdateInfo> widgets = PreferencesManager.readWidgetDataArray();
            for (WidgetUpdateInfo info : widgets) {
                // Queues one update job per stored widget. Type 2 and the action string are the
                // values PrivaraInformService reads.
                Intent i = new Intent(context, PrivaraInformService.class);
                i.setAction("com.privara.widget.UPDATE_WIDGET");
                i.putExtra("WIDGET_UPDATE_TYPE", PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
                i.putExtra("WIDGET_ID",info.getWidgetId());
                GMLog.send_d("Privara Widget", "Widget_id = " + info.getWidgetId());
                // Jobs are queued rather than run here, so the widget updates happen off the
                // broadcast's onReceive.
                PrivaraInformService.enqueueWork(context, i);

            }
        }
    }
}
