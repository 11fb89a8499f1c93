/*
 * Keeps home-screen widgets refreshed while the app's widgets exist, and optionally reports cell
 * changes. onCreate registers a screen and connectivity receiver and a clock receiver, optionally
 * listens for cell location changes, refreshes the widgets at once, and on API 26+ enters the
 * foreground. The clock receiver counts broadcasts in total_minute_to_update and refreshes the
 * widgets on every fifth one. The screen receiver unregisters the clock receiver on screen-off and
 * re-registers it with the shared mClockFilter on screen-on. onDestroy undoes the registrations
 * and starts the service again while any widget id is still stored.
 */
package com.rennevo.privara.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.rennevo.privara.utils.PreferencesManager;
import com.privara.client.R;

import java.util.ArrayList;

import ru.privara.gmlog.GMLog;
import ru.privara.gmutils.cell.CellUtils;

public class GMScreenStateService extends Service {

    private final static String LOG_TAG = "GMScreenStateService";
    /**
     * Number of clock broadcasts between widget refreshes: the counter runs 1, 2, 3, 4, 5,
     * refreshes at 5 and resets to 0.
     */
    private final int COUNT_MINUTE_TO_UPDATE_WIDGET = 5;
    /**
     * Not reset when the clock receiver is unregistered on screen-off, so after screen-on the
     * count resumes from where it stopped.
     */
    int total_minute_to_update = 0;
    /**
     * Kept as a field so that OnScreenStateReceiver can re-register the clock receiver with the
     * same actions.
     */
    IntentFilter mClockFilter;
    static final int JOB_ID = 1000;
    private OnScreenStateReceiver mScreenStateReceiver;
    private OnTimeTickReceiver mTimeTickReceiver;
    /**
     * Stays null unless cell info is wanted and location permission allows it; onDestroy checks it
     * before unlistening.
     */
    private PhoneStateListener mPhoneListener;

    public GMScreenStateService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused with an exception, so the service can only be started, never bound.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GMLog.send_i(LOG_TAG, "onDestroy");
        //unregister screen off and on in broadcast receiver
        //unregister timeTick receiver
        try {
            // If a screen-off broadcast already unregistered the tick receiver, this call throws
            // IllegalArgumentException; the catch absorbs it and the log line below is skipped.
            unregisterReceiver(mScreenStateReceiver);
            unregisterReceiver(mTimeTickReceiver);
            GMLog.send_i(LOG_TAG, "Слушатель тика минуты остановлен в onDestroy.");
        } catch (Exception e) {e.printStackTrace();}
        if (mPhoneListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneListener, PhoneStateListener.LISTEN_NONE);
        }

        //стопаем сервис и перезапускаем
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Passing true also removes the foreground notification.
            stopForeground(true);
        }
        // With the last widget deleted the service stays stopped.
        if (PreferencesManager.getWidgetIDs().size() == 0) return;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Starting the service again from its own onDestroy means stopping it only restarts
            // it while widgets remain; from API 26 a background start must go through
            // startForegroundService, which onCreate answers by calling startForeground.
            startForegroundService(new Intent(this, GMScreenStateService.class));
        } else {
            startService(new Intent(this, GMScreenStateService.class));
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        GMLog.send_i(LOG_TAG, "onTaskRemoved");
    }

    @Override
    public void onCreate() {
        GMLog.send_i(LOG_TAG, "Create GMScreenStateService.");
        //register screen off and on in broadcast receiver
        final IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Connectivity changes share this receiver and are passed to
        // PrivaraInformService.handleConnectionEvent.
        screenFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        mScreenStateReceiver = new OnScreenStateReceiver();
        registerReceiver(mScreenStateReceiver, screenFilter);

        //create filter for timeTick receiver
        mClockFilter = new IntentFilter();
        // Configuration, time-set and date changes land in the same receiver as minute ticks, so
        // each of them also counts as a minute toward the next refresh.
        mClockFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        mClockFilter.addAction(Intent.ACTION_TIME_TICK);
        mClockFilter.addAction(Intent.ACTION_TIME_CHANGED);
        mClockFilter.addAction(Intent.ACTION_DATE_CHANGED);
        mTimeTickReceiver = new OnTimeTickReceiver();
        registerReceiver(mTimeTickReceiver, mClockFilter);

        //отслеживаем смену соты, если есть разрешение на геоданные
        if (PreferencesManager.needSendCellInfo() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                )) {
            // Reached only when the preference asks for cell info and, from API 23, coarse or fine
            // location has been granted at runtime; below API 23 the version check alone lets it
            // pass.
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            mPhoneListener = new PhoneStateListener() {
                @Override
                public void onCellLocationChanged(CellLocation location) {
                    // The preference is checked again on every change because it can be switched
                    // off after the listener is registered; the listener itself stays registered.
                    if (PreferencesManager.needSendCellInfo()) {
                        CellUtils.sendCellInfo(getApplicationContext(), location, null,"cell changed");
                    }
                    super.onCellLocationChanged(location);
                }
            };
            tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CELL_LOCATION);
        }

        //запускаем обновление виджетов
        ArrayList<Integer> widgetIDs = PreferencesManager.getWidgetIDs();
        // With no stored widget ids, nothing is refreshed at start.
        if (widgetIDs.size() > 0) {
            PrivaraInformService.updateAllWidget(getApplicationContext());
        }
        super.onCreate();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started through startForegroundService must call startForeground soon
            // after, or the system stops it.
            startMyOwnForeground();
        }
    }

    private void startMyOwnForeground(){
        GMLog.send_i(LOG_TAG,"startMyOwnForeground");
        String NOTIFICATION_CHANNEL_ID = "privara_widgets_update_channel";
        String channelName = "Widgets updating service";
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_NONE keeps notifications on this channel from being shown. On API 26+ the
            // channel's settings, not the builder's defaults, vibration or priority, decide how
            // the notification behaves.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.enableLights(false);
            chan.enableVibration(false);
            chan.setSound(null, null);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not make a second channel, so
            // repeated starts are harmless.
            manager.createNotificationChannel(chan);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);

            Notification notification = notificationBuilder.setContentTitle(channelName)
                    .setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_LIGHTS)
                    .setVibrate(new long[]{0})
                    .setContentText("Requires for widgets updating")
                    .setSmallIcon(R.drawable.icon)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // startForeground needs a non-zero notification id; the same id each time replaces the
            // earlier notification.
            startForeground(222, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GMLog.send_i(LOG_TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed; onStartCommand
        // may then get a null intent, which is not read here.
        return START_STICKY;
    }

    /**
     * BroadcastReceiver для обновления виджетов по минутному таймеру
     */
    private class OnTimeTickReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The log shows the count before this broadcast is added.
            GMLog.send_i(LOG_TAG, String.format("Изменилась минута %s", total_minute_to_update));
            total_minute_to_update++;
            // Equality works because the counter is reset on reaching the limit, so it never
            // passes 5.
            if (total_minute_to_update == COUNT_MINUTE_TO_UPDATE_WIDGET) {
                PrivaraInformService.updateAllWidget(context);
                total_minute_to_update = 0;
            }
        }
    }

    /**
     * Stops minute counting while the screen is off and refreshes the widgets as soon as it turns
     * on; a change of connectivity retries an update that waited for a connection.
     */
    private class OnScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            GMLog.send_i(LOG_TAG, intent.getAction());
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                GMLog.send_i(LOG_TAG, "Обновляем виджеты.");
                PrivaraInformService.updateAllWidget(getApplicationContext());
                // Re-registers with the stored filter, so counting continues from
                // total_minute_to_update.
                context.registerReceiver(mTimeTickReceiver, mClockFilter);
            } else if (action.equals(Intent.ACTION_SCREEN_OFF)) {
                GMLog.send_i(LOG_TAG, "Останавливаем обновление виджетов.");
                try {
                    // A second screen-off without a screen-on in between throws here, because the
                    // receiver is no longer registered; the catch absorbs it.
                    context.unregisterReceiver(mTimeTickReceiver);
                    GMLog.send_i(LOG_TAG, "Слушатель тика минуты остановлен");
                } catch (Exception e) {e.printStackTrace();}
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                PrivaraInformService.handleConnectionEvent(context);
            }
        }
    }
}
