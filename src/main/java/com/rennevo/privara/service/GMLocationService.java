/*
 * Runs one location search for each start request and sends the result, enriched by server
 * lookups, back to the app. Each request gets a FindCurrentPosition, kept in findList, that tries
 * a fresh cached fix, then the network provider, then GPS, with timeouts posted on a Handler; the
 * service stops itself when the last search leaves the list. Each fix that is found, or null when
 * none is, goes to sendLocation, which starts a thread running LoadLocationsInfo. That runnable
 * registers the app if needed and asks PrivaraServer for places near the fix according to the
 * request action. It replies either by a broadcast limited to this package or by queued work for
 * PrivaraInformService, and one search can send two results, a network fix followed by a GPS fix.
 */
package com.rennevo.privara.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.utils.PreferencesManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmlog.GMLog;
import ru.privara.gmutils.cell.CellUtils;

public class GMLocationService extends Service {
    final static  int  JOB_ID  =  1000;

    public static final String ACTION_FIND_CURRENT_LOCATION = "com.privara.service.action_find_current_location";
    public static final String ACTION_FIND_NEARBY_LOCATION = "com.privara.service.action_find_nearby_location";
    public static final String ACTION_FIND_CURRENT_WIDGET_LOCATION = "com.privara.service.action_find_current_widget_location";

    /**
     * Of these extras, this class reads PARAM_NEED_GPS_SEARCH from the request and writes
     * PARAM_TYPE_LOCATION_PROVIDER into the reply.
     */
    public static final String PARAM_WIDGET_ID = "widget_id";
    public static final String PARAM_NEED_GPS_SEARCH = "need_gps_search";
    public static final String PARAM_TYPE_LOCATION_PROVIDER = "type_location";
    public static final String PARAM_WIDGET_UPDATE_TYPE="widget_update_type";
    /**
     * Maximum age in seconds of a cached fix that may be reused; isCorrectTimeLocation applies it.
     */
    private final int COUNT_SECOND_FOR_UPDATE_LOCATION = 300;
    /**
     * Timeouts in seconds, multiplied by 1000 when posted: 5 s for the network search before
     * falling back to GPS, and 60 s for GPS before giving up.
     */
    private final int DELAY_NETWORK_FIND_LOCATION = 5;
    private final int DELAY_GPS_FIND_LOCATION = 60;
    /**
     * Cached fixes are reused only when Location.getAccuracy, in meters, is below this value, so a
     * 2500 m fix qualifies and a 3000 m one does not.
     */
    private final int LOCATION_ACCURANCY = 3000;//Точность позиции
    private static final String LOG_TAG = "Privara.GMLocationService";

    /**
     * Searches still running: each is added in onStartCommand and removes itself in endFind, and
     * the service stops when the list is empty.
     */
    private ArrayList<FindCurrentPosition> findList;


    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GMLog.send_i(LOG_TAG, "StartCommand: "+intent.getAction()   );
        // Each start request gets a new search, so overlapping requests each have their own
        // listener, handler and timeouts.
        FindCurrentPosition findPosition = new FindCurrentPosition();
        findList.add(findPosition);
        findPosition.findLocations(intent);
        // START_NOT_STICKY means that if the process is killed, the system does not restart the
        // service to redo searches.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        GMLog.send_i(LOG_TAG, "onDestroy");
        // Cancels the listeners and pending timeouts of searches that never ended, so no callback
        // fires after the service is destroyed.
        for(int i = 0; i < findList.size(); i++){
            findList.get(i).disableFind();
        }
        super.onDestroy();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, before any onStartCommand, which adds to it.
        findList = new ArrayList<FindCurrentPosition>();
    }

    private void sendLocation(Location loc, Intent srcIntent){
        // Each result gets a new thread for its server calls, so the search carries on while a
        // lookup is running.
        new Thread(new LoadLocationsInfo(loc, srcIntent)).start();
    }

    private boolean isCorrectTimeLocation(Location loc){
        boolean ret = false;
        if (loc == null) {return ret;}
        long locationTime = loc.getTime();
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        // Age is taken as an absolute value, so a timestamp ahead of the clock counts too. Integer
        // division truncates: 299999 ms gives 299 s and passes, while 300000 ms gives 300 s and
        // fails.
        long differentTime = (Math.abs(currentTime-locationTime))/1000;//Перводим в секунды
        if (differentTime < COUNT_SECOND_FOR_UPDATE_LOCATION) {
            ret = true;
        }
        return ret;
    }


    /**
     * Holds the state of one search. Its methods hand control to one another, and each path
     * finishes through endFind, called directly or from a timeout or listener callback.
     */
    private class FindCurrentPosition{

        private LocationManager mLocationManager;
        private LocationListener mLocationListener;
        private Handler mHandler;
        private Runnable mEndNetworkSearch;
        private Runnable mEndGPSSearch;
        /**
         * Set once a network result has gone out; it suppresses the null result when GPS later
         * fails or times out.
         */
        private boolean needGPSSearch;
        private boolean mNetworkLocationSent;


        private void findLocations(final Intent intent){
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            mLocationListener = new MyLocationListener( intent);
            // Created on the calling thread; its looper delivers the location updates and runs the
            // timeouts.
            mHandler = new Handler();
            // Defaults to true when the extra is absent.
            needGPSSearch = intent.getBooleanExtra(PARAM_NEED_GPS_SEARCH, true);
            //Сначала проверим поставщика GPS. Можно ли использовать уже существующий сигнанл
            // Without either location permission the search ends at once with a null location.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED) {
                // Нет прав
                sendLocation(null, intent);
                endFind();
                return;
            }
            // A cached GPS fix is used only when it is under 300 s old, reports an accuracy and
            // that accuracy is under 3000; a fix without accuracy falls through to the live
            // search.
            if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc != null && isCorrectTimeLocation(loc)) {
                    if (loc.hasAccuracy()){
                        if (loc.getAccuracy() < LOCATION_ACCURANCY){
                            GMLog.send_i(LOG_TAG,  "Using first cached gps location");
                            sendLocation(loc, intent);
                            endFind();
                            return;
                        }
                    }

                }
            }
            //Нет доступных поставщиков - отправляем пустой результат
            if (!(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)||mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
                sendLocation(null, intent);
                endFind();
                return;
            }
            // The network provider is tried first when it is enabled; GPS then follows from
            // startFindNetworkLocation, not from here.
            if(mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {//Если доступен сетевой информер
                startFindNetworkLocation(intent);
                return;
            }
            // Reached only when GPS is the only enabled provider.
            startFindGPSLocation (intent);//Если доступен информер по GPS
        }



        /**
         * Ends this search; the service stops once no other search is still running.
         */
        private void endFind(){
            // ArrayList.remove uses equals, which is identity for this class, so only this search
            // is removed.
            findList.remove(this);
            if (findList.isEmpty()) GMLocationService.this.stopSelf();
        }

        public void disableFind(){
            // The null checks let this run for a search that returned before registering a
            // listener or posting a timeout.
            if (mLocationListener != null && mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
            if (mEndGPSSearch!= null) mHandler.removeCallbacks(mEndGPSSearch);
            if (mEndNetworkSearch!=null) mHandler.removeCallbacks(mEndNetworkSearch);
        }

        private void startFindNetworkLocation ( final Intent intent){
            // Applies the same age and accuracy test as the GPS fast path, here to the network
            // provider's cached fix.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc != null && isCorrectTimeLocation(loc)) {
                if (loc.hasAccuracy()) {
                    if (loc.getAccuracy() < LOCATION_ACCURANCY) {
                        GMLog.send_i(LOG_TAG,  "Using cached network location");
                        sendLocation(loc, intent);
                        mNetworkLocationSent = true;
                        // A cached network fix does not end the search: GPS is still tried for a
                        // better fix, so up to two results go out.
                        startFindGPSLocation(intent);
                        return;
                    }
                }

            }
            GMLog.send_i(LOG_TAG,  "Start NETWORK search");
            // A minTime and minDistance of 0 ask for updates as often as they come; the listener
            // removes itself after the first fix.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener, mHandler.getLooper());

            // Network timeout: stops the network updates and hands over to GPS, which decides
            // whether a null result is sent.
            mEndNetworkSearch = new Runnable() {
                @Override
                public void run() {
                    GMLog.send_i(LOG_TAG, "Превышено время ожидания поиска по сетям.");
                    mLocationManager.removeUpdates(mLocationListener);
                    startFindGPSLocation (intent);
                }
            };
            // 5 * 1000 = 5000 ms; the runnable above runs only if no network fix arrives first.
            mHandler.postDelayed(mEndNetworkSearch, DELAY_NETWORK_FIND_LOCATION *1000);
        }


        private void startFindGPSLocation(final Intent intent){
            try {
                // Pauses 100 ms before the GPS step; an interrupt is only printed and the step
                // continues.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // When GPS is off by request, the search ends here without sending another result.
            if (!needGPSSearch){endFind(); return;}
            if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A null result is sent only if no network location was sent earlier.
                if (!mNetworkLocationSent) sendLocation(null, intent);
                endFind();
                return;
            }
            // A cached GPS fix gets the same 300 s age and 3000 accuracy test before a live
            // request is made.
            Location loc = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc != null && isCorrectTimeLocation(loc)) {
                if (loc.hasAccuracy()) {
                    if (loc.getAccuracy() < LOCATION_ACCURANCY) {
                        GMLog.send_i(LOG_TAG,   "Using cached gps location" );
                        sendLocation(loc, intent);
                        endFind();
                        return;
                    }
                }

            }
            GMLog.send_i(LOG_TAG, "Start GPS search");
            // Same update settings as the network request, with the same listener, so the first
            // GPS fix ends the search.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener, mHandler.getLooper());

            // Timeout path: no GPS fix in time, so a null result is sent unless a network location
            // was, and the search ends.
            mEndGPSSearch = new Runnable() {
                @Override
                public void run() {
                    GMLog.send_i(LOG_TAG, "Превышено время ожидания поиска по gps.");
                    mLocationManager.removeUpdates(mLocationListener);
                    if (!mNetworkLocationSent) sendLocation(null, intent);
                    endFind();
                }
            };
            // 60 * 1000 = 60000 ms before the timeout above runs.
            mHandler.postDelayed(mEndGPSSearch, DELAY_GPS_FIND_LOCATION*1000);
        }

        /**
         * Shared by the network and GPS requests of one search; the provider of the fix it
         * receives decides which path continues.
         */
        private class MyLocationListener implements LocationListener{
            String action = "";
            Intent intent;
            public MyLocationListener(Intent srcIntent){
                action = srcIntent.getAction();
                intent = srcIntent;
            }

            @Override
            public void onLocationChanged(Location location) {
                GMLog.send_i(LOG_TAG, "Координаты: "+location.toString());
                // Each fix is sent as soon as it arrives, before deciding what to do next.
                sendLocation(location, intent);
                // Updates stop after the first fix from either provider.
                mLocationManager.removeUpdates(mLocationListener);
                // A network fix cancels the 5 s timeout and moves on to GPS. A fix from any other
                // provider is taken as the GPS result: it cancels the GPS timeout and ends the
                // search.
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                    mNetworkLocationSent = true;
                    mHandler.removeCallbacks(mEndNetworkSearch);
                    mEndNetworkSearch = null;
                    startFindGPSLocation(intent);
                }
                else {
                    mHandler.removeCallbacks(mEndGPSSearch);
                    mEndGPSSearch = null;
                    endFind();
                }
            }

            @Override
            public void onProviderDisabled(String provider) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onStatusChanged(String provider, int status,Bundle extras) {

            }
        }
    }

    /**
     * Runs on its own thread for each result and turns one fix, which may be null, into a server
     * lookup and a reply intent for the request's action.
     */
    private class LoadLocationsInfo implements Runnable{
        private Location mLocation;
        private String mAction;
        private ArrayList<Integer> mLocationsList;

        LoadLocationsInfo (Location loc, Intent intent){
            mLocation = loc;
            mAction = intent.getAction();
            // The widget id list goes from the request into the reply unchanged, and only for the
            // widget action.
            mLocationsList = intent.getIntegerArrayListExtra("WIDGET_LOCATIONS_LIST");
        }



        @Override
        public void run() {
            String errorStr = null;
            int errorCode = 0;
            // Registers first when PrivaraServer reports no stored hash. A failure is kept as the
            // error code and text, and a nonzero code skips every lookup below.
            if (!PrivaraServer.isHashPresent()){
                try {
                    PrivaraServer.registerApp();
                } catch (PrivaraError e) {
                    e.printStackTrace();
                    errorCode = e.getErrorCode();
                    errorStr = e.getErrorString();

                }
            }
            List<LocationInfo> list = null;

            // Cell info is sent whenever the preference asks for it, even after a failed
            // registration or with a null fix.
            if (PreferencesManager.needSendCellInfo()) {
                CellUtils.sendCellInfo(getApplicationContext(), mLocation, mAction);
            }

            String responseAction = "";
            // Lookups need both no earlier error and a fix. With a null fix the reply carries code
            // 0 and no location, or an empty list for a nearby search.
            if (errorCode == 0) {
                if (mLocation != null) {
                    try {
                        if (mAction.equals(ACTION_FIND_CURRENT_LOCATION)) {
                            if (PreferencesManager.isEnableCurrentLocation()) {
                                SelectedLocation currentPos = PreferencesManager.getCurrentLocation();
                                if (currentPos != null) {
                                    float lat = (float) mLocation.getLatitude();
                                    float lon = (float) mLocation.getLongitude();
                                    // A 0.01 degree window on each axis: a stored latitude of
                                    // 55.750 and a fix at 55.755 differ by 0.005 and match. A
                                    // match sets the no-update result code, which the check below
                                    // tests before calling the server.
                                    if (Math.abs(currentPos.getLatitude() - lat) < 0.01f
                                            && Math.abs(currentPos.getLongitude() - lon) < 0.01f) {
                                        errorCode = PrivaraInformService.RESULT_NO_UPDATE_CURRENT_POSITION;
                                        responseAction = "com.privara.widget.GET_CURRENT_LOCATION_RSP";
                                    }
                                }
                            }
                            if (errorCode == 0) {
                                // Only the nearest place is requested, and its coordinates are
                                // overwritten with the device's own, so the reply carries where
                                // the device is.
                                list = PrivaraServer.findLocationInSize(1, mLocation);
                                if (list.size() > 0) {
                                    list.get(0).setLongitude((float) mLocation.getLongitude());
                                    list.get(0).setLatitude((float) mLocation.getLatitude());

                                }
                            }
                        } else if (mAction.equals(ACTION_FIND_NEARBY_LOCATION)) {
                            // The nearby search returns the server's list as it stands.
                            list = PrivaraServer.findLocations(mLocation);

                        } else if (mAction.equals(ACTION_FIND_CURRENT_WIDGET_LOCATION)) {
                            list = PrivaraServer.findLocationInSize(1, mLocation);
                            if (list.size() > 0) {
                                list.get(0).setLongitude((float) mLocation.getLongitude());
                                list.get(0).setLatitude((float) mLocation.getLatitude());
                            }
                        }
                    } catch (PrivaraError e) {
                        e.printStackTrace();
                        errorCode = e.getErrorCode();
                        errorStr = e.getErrorString();

                    }

                }
            }
            Intent resIntent;
            // Widget results go to PrivaraInformService as queued work; all others are broadcast.
            if (mAction.equals(ACTION_FIND_CURRENT_WIDGET_LOCATION)){
                resIntent = new Intent(getApplicationContext(), PrivaraInformService.class);

            }else {
                resIntent = new Intent();
            }
            // Encoding runs only when no error occurred; each action has its own extra name and
            // reply action.
            if (errorCode == 0) {
                try {
                    if (mAction.equals(ACTION_FIND_CURRENT_LOCATION)) {
                        if (list != null && list.size() > 0) {
                            JSONObject locationObj = list.get(0).encode();
                            resIntent.putExtra("LOCATION", locationObj.toString());
                        }
                        responseAction = "com.privara.widget.GET_CURRENT_LOCATION_RSP";
                    } else if (mAction.equals(ACTION_FIND_NEARBY_LOCATION)) {
                        JSONArray array = new JSONArray();
                        if (list != null) {
                            for (int i = 0; i < list.size(); i++) {
                                array.put(list.get(i).encode());
                            }
                        }
                        // Always sends an array, which is empty when list is null or empty.
                        resIntent.putExtra("LOCATION_LIST", array.toString());
                        responseAction = "com.privara.widget.GET_LOCATIONS_RSP";
                    } else if (mAction.equals(ACTION_FIND_CURRENT_WIDGET_LOCATION)) {
                        if (list != null && list.size() > 0) {
                            JSONObject locationObj = list.get(0).encode();
                            resIntent.putExtra("LOCATION", locationObj.toString());
                        }
                        if (mLocationsList != null) {
                            resIntent.putIntegerArrayListExtra("WIDGET_LOCATIONS_LIST", mLocationsList);
                        }

                        responseAction = "com.privara.widget.MSG_UPDATE_WIDGET_AFTER_SEARCH_LOCATION";
                    }
                }catch (JSONException e) {
                    e.printStackTrace();
                    // An encoding failure becomes a client error; extras already put on the intent
                    // stay there.
                    errorCode = PrivaraError.PRIVARA_CLIENT_ERROR;

                }
            }
            // ERROR_CODE is always set; ERROR_MSG is set only when a caught error carried non-null
            // text.
            resIntent.putExtra("ERROR_CODE", errorCode);
            if (errorStr != null) {
                resIntent.putExtra("ERROR_MSG", errorStr);
            }

            // Reports the provider of the fix, or gps when there was no fix.
            String typeLocation = "gps";
            if (mLocation != null) typeLocation = mLocation.getProvider();
            resIntent.putExtra(PARAM_TYPE_LOCATION_PROVIDER, typeLocation);
            // An error reply goes under the action its request expects, so that the screen hears of it.
            if (errorCode != 0 && mAction.equals(ACTION_FIND_CURRENT_LOCATION)) {
                responseAction = "com.privara.widget.GET_CURRENT_LOCATION_RSP";
            } else if (errorCode != 0 && mAction.equals(ACTION_FIND_NEARBY_LOCATION)) {
                responseAction = "com.privara.widget.GET_LOCATIONS_RSP";
            }
            resIntent.setAction(responseAction);
            // Limits delivery to receivers in this app's own package.
            resIntent.setPackage(getPackageName());

            if (mLocation == null) {
                GMLog.send_i(LOG_TAG,  "Find location: no find");
            }else {
                GMLog.send_i(LOG_TAG,  "Find location: "+mLocation.getProvider());
            }
            if (mAction.equals(ACTION_FIND_CURRENT_WIDGET_LOCATION)){
                PrivaraInformService.enqueueWork(getApplicationContext(), resIntent);

            } else {
                sendBroadcast(resIntent);
            }

        }

    }


}
