/*
 * Background job service that keeps home-screen and edge-panel weather widgets and the app's
 * location data current. Static helpers build intents with an action and extras and enqueue them
 * under one job id. onHandleWork then sends each intent by action to a forecast refresh, a
 * location search, a widget update or a widget removal. A widget update first draws a placeholder
 * or cached view, waits, works out which locations the affected widgets show, fetches forecasts
 * older than five minutes through PrivaraServer into PreferencesManager, and redraws from the
 * stored data. Forecast refreshes and location searches report back to the app as broadcasts
 * carrying an error code.
 */
package com.rennevo.privara.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.Spannable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import androidx.core.app.JobIntentService;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.data.SunInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.data.WeatherInfoDaily;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.PhenomenonsHelper;
import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.utils.WeatherImageBuilder;
import com.rennevo.privara.widget.PrivaraWidgetLarge;
import com.rennevo.privara.widget.WidgetUpdateInfo;
import com.rennevo.privara.widget.edge.PrivaraWidgetEdge;
import com.privara.client.R;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmlog.GMLog;

/**
 * Work runs one intent at a time on the JobIntentService worker thread, so the network calls and
 * Thread.sleep pauses below block only that queue. Nothing is held between jobs except what
 * PreferencesManager stores, the static display metrics, and the connection flag.
 */
public class PrivaraInformService extends JobIntentService {

    /**
     * Widget type names are compared with WidgetUpdateInfo.getTypeName(). prepareViews treats any
     * name other than TYPE_SHORT and TYPE_LARGE_MANY as the single-day large layout.
     */
    private static final String TYPE_LARGE = "widgetLarge";
    private static final String TYPE_LARGE_MANY = "widgetLargeMany";
    private static final String TYPE_SHORT = "widgetShort";

    public static final String LOG_TAG = "PrivaraInformService";
    public static final String ARG_UPDATE_ALL_LOCATION = "UPDATE_ALL_LOCATION";
    public static final String ARG_FORCE_UPDATE = "FORCE_UPDATE";

    /**
     * Минимальный промежуток между обновлениями погоды.
     */
    private final static int FORECAST_MIN_DELTA_UPDATE_TIME = 5 * 60;           //5 минут

    /**
     * Минимальный промежуток между обновлениями виджета из настроек
     */
    private final static int WIDGET_MIN_DELTA_UPDATE = 5 * 60;              //5 минут

    /**
     * Action strings: the first four are requests handled in onHandleWork, and the two _RSP and
     * FORECAST_UPDATED values are the actions of the broadcasts this service sends back.
     */
    public static final String MSG_UPDATE_FORECAST = "com.privara.widget.UPDATE_FORECAST";
    public static final String MSG_FORECAST_UPDATED = "com.privara.widget.FORECAST_UPDATED";
    public static final String MSG_GET_LOCATIONS = "com.privara.widget.GET_LOCATIONS";
    public static final String MSG_GET_CURRENT_LOCATION = "com.privara.widget.GET_CURRENT_LOCATION";
    public static final String MSG_GET_LOCATIONS_RSP = "com.privara.widget.GET_LOCATIONS_RSP";
    public static final String MSG_GET_CURRENT_LOCATION_RSP = "com.privara.widget.GET_CURRENT_LOCATION_RSP";

    public static final String MSG_UPDATE_WIDGET = "com.privara.widget.UPDATE_WIDGET";
    public static final String MSG_UPDATE_WIDGET_AFTER_SEARCH_LOCATION = "com.privara.widget.MSG_UPDATE_WIDGET_AFTER_SEARCH_LOCATION";

    public static final String ARG_LOCATION_NAME = "LOCATION_NAME";
    public static final String ARG_LOCATION_LIST = "LOCATION_LIST";
    public static final String ARG_LOCATION = "LOCATION";

    public static final String ARG_WIDGET_LOCATIONS_LIST = "WIDGET_LOCATIONS_LIST";

    public static final String ARG_WIDGET_ID = "WIDGET_ID";
    public static final String ARG_WIDGET_UPDATE_TYPE = "WIDGET_UPDATE_TYPE";
    public static final String ARG_LOCATION_ID = "LOCATION_ID";
    public static final String ARG_TYPE_ID = "TYPE_ID";
    public static final String ARG_UPDATE_ID = "UPDATE_ID";
    public static final String ARG_ALPHA = "ALPHA";
    public static final String ARG_ERROR_CODE = "ERROR_CODE";
    public static final String ARG_ERROR_MSG = "ERROR_MSG";

    /**
     * Only WIDGET_UPDATE_TYPE_USER changes behaviour here: handleWidgetsUpdate passes it on as the
     * request flag, which makes cached views show the "updating" label.
     */
    public static final int WIDGET_UPDATE_TYPE_ALARM = 1;
    public static final int WIDGET_UPDATE_TYPE_USER = 2;
    public static final int WIDGET_UPDATE_TYPE_REGISTER = 3;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service
     * instance.
     */
    final Handler mHandler = new Handler();

    /**
     * JobIntentService needs the same job id on every enqueueWork call for this class, so every
     * helper below goes through enqueueWork(Context, Intent).
     */
    static final int JOB_ID = 1000;

    public static final int RESULT_OK = 0;                      //!<Обновление сделано нормально
    public static final int RESULT_ERROR = 1;                   //!<При обновлении произошла ошибка
    public static final int RESULT_NO_UPDATE_CURRENT_POSITION = 2;


    /**
     * Static, and written only in onCreate. setProgressView and prepareViews read its density, so
     * they depend on onCreate having run in this process.
     */
    private static DisplayMetrics mDisplayMetrics;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, PrivaraInformService.class, JOB_ID, work);
    }

    /**
     * Both flags travel as extras and are read back in updateSelectedLocations. forceUpdate skips
     * the five-minute freshness check, and updateAllLocation adds every widget's location to the
     * refresh list.
     */
    public static void requestForecastUpdate(Context context, boolean forceUpdate, boolean updateAllLocation) {
        Intent updateIntent = new Intent(context, PrivaraInformService.class);
        updateIntent.setAction(MSG_UPDATE_FORECAST);
        updateIntent.putExtra(ARG_FORCE_UPDATE, forceUpdate);
        updateIntent.putExtra(ARG_UPDATE_ALL_LOCATION, updateAllLocation);
        enqueueWork(context, updateIntent);
    }

    /**
     * A null searchLine leaves the name extra unset, which handleLocationsSearch takes as a
     * request for a nearby-location lookup instead of a server search.
     */
    public static void requestLocations(Context context, String searchLine) {
        Intent detailIntent = new Intent(context, PrivaraInformService.class);
        detailIntent.setAction(MSG_GET_LOCATIONS);
        if (searchLine != null) detailIntent.putExtra(ARG_LOCATION_NAME, searchLine);
        enqueueWork(context, detailIntent);
    }

    public static void requestCurrentLocation(Context context) {
        Intent locationIntent = new Intent(context, PrivaraInformService.class);
        locationIntent.setAction(MSG_GET_CURRENT_LOCATION);
        enqueueWork(context, locationIntent);
    }

    /**
     * Does nothing when no widget is stored. Otherwise it enqueues an update with widget id -1,
     * which handleWidgetsUpdate reads as "all widgets".
     */
    public static void forceWidgetsUpdate(Context context) {
        List<WidgetUpdateInfo> wudl = PreferencesManager.readWidgetDataArray();
        if (wudl.size() == 0) return;
        GMLog.send_d(LOG_TAG, "+++++++++++++++++++ FORCE WIDGETS UPDATE +++++++++++++++++++++++");
        Intent updateIntent = new Intent(context, PrivaraInformService.class);
        updateIntent.setAction(MSG_UPDATE_WIDGET);
        updateIntent.putExtra(ARG_WIDGET_ID, -1);
        enqueueWork(context, updateIntent);
    }

    /**
     * Acts only when handleWidgetsUpdate earlier found no usable connection and set the waiting
     * flag. The enqueued intent has no widget id, so it defaults to -1 and refreshes every widget.
     */
    public static void handleConnectionEvent(Context context) {
        boolean waiting = PreferencesManager.isWaitingForConnection();
        GMLog.send_d(LOG_TAG, "handleConnectionEvent waiting=" + waiting);
        if (!waiting) return;

        Intent updateIntent = new Intent(context, PrivaraInformService.class);
        updateIntent.setAction(MSG_UPDATE_WIDGET);
        updateIntent.putExtra(ARG_WIDGET_UPDATE_TYPE, WIDGET_UPDATE_TYPE_ALARM);
        enqueueWork(context, updateIntent);
    }

    /**
     * The alarm's own widget id, if it carries one, picks the widget; without one every widget is
     * updated.
     */
    public static void handleAlarmExpired(Context context, Intent intent) {
        Intent updateIntent = new Intent(context, PrivaraInformService.class);
        updateIntent.setAction(MSG_UPDATE_WIDGET);
        updateIntent.putExtra(ARG_WIDGET_UPDATE_TYPE, WIDGET_UPDATE_TYPE_ALARM);
        updateIntent.putExtra(ARG_WIDGET_ID, intent.getIntExtra(ARG_WIDGET_ID, -1));
        enqueueWork(context, updateIntent);
    }

    /**
     * Set from the network state on each widget update.
     */
    private boolean mConnectionPresent = true;

    private IBinder mBinder;

    /**
     * The server client and its language are set before any work arrives, because every handler
     * may call PrivaraServer.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        GMLog.send_d(LOG_TAG, "Service \u0441reated");
        PrivaraServer.initialize(this, "1.1.6");
        String locale = PreferencesManager.getLanguageForURL();
        PrivaraServer.setLanguageCode(locale);
        mBinder = new LocalBinder<PrivaraInformService>(this);

        // The metrics come from this service's resources at creation time and are shared by all
        // later draws through the static field.
        mDisplayMetrics = getResources().getDisplayMetrics();
    }

    @Override
    public void onDestroy() {
        GMLog.send_d(LOG_TAG, "Service destroyed");
        mBinder = null;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public boolean onStopCurrentWork() {
        return super.onStopCurrentWork();
    }

    /**
     * Actions are matched case-insensitively except the last two branches, which use exact equals.
     * An intent without an action is logged and dropped.
     */
    @Override
    protected void onHandleWork(Intent intent) {
        GMLog.send_d(LOG_TAG, "onHandleWork() called with: intent = [" + intent + "]");
        String action = intent.getAction();

        if (action == null) {
            GMLog.send_e(LOG_TAG, "Invalid action = NULL");
            return;
        }

        GMLog.send_d(LOG_TAG, "Received action = " + action);

        if (action.equalsIgnoreCase(MSG_UPDATE_WIDGET)) {
            handleWidgetsUpdate(intent);
        } else if (action.equalsIgnoreCase(MSG_UPDATE_FORECAST)) {
            updateSelectedLocations(intent);
        } else if (action.equalsIgnoreCase(MSG_GET_LOCATIONS)) {
            handleLocationsSearch(intent);
        } else if (action.equalsIgnoreCase(MSG_GET_CURRENT_LOCATION)) {
            handleCurrentLocationSearch();
        } else if (action.equals(MSG_UPDATE_WIDGET_AFTER_SEARCH_LOCATION)) {
            // The location arrives as a JSON string and is decoded through LocationInfo.decode.
            // Any parse failure is printed and ignored.
            String locations = intent.getStringExtra(ARG_LOCATION);
            LocationInfo item = null;

            if (locations != null) {
                JSONObject jsonObject;
                try {
                    // item is created before parsing, so after a parse failure it is still
                    // non-null. Only the positive city id test below decides whether it is used.
                    item = new LocationInfo();
                    jsonObject = new JSONObject(locations);
                    item.decode(jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A usable location becomes the known location of every widget that follows the
            // current position and is saved as the app's current location. This happens before the
            // redraw below, so those widgets resolve to it.
            if (item != null && item.getCityId() > 0) {
                GMLog.send_d(LOG_TAG, "Location for widget detected id = " + item.getCityId());
                updateWidgetsLocation(item.getCityId());

                PreferencesManager.updateCurrentLocationInfo(getApplicationContext(), item);
            }
            // Reads back the list that updateWidgets attached under the same extra key when it
            // started the current-location lookup.
            ArrayList<Integer> locationList = intent.getIntegerArrayListExtra(ARG_WIDGET_LOCATIONS_LIST);
            updateWidgetByLocations(locationList);
        } else if (action.equals(PrivaraWidgetEdge.REMOVE_WIDGET)) {
            // A missing widget id defaults to -1 and is passed to removeWidgetData as is.
            PreferencesManager.removeWidgetData(intent.getIntExtra(ARG_WIDGET_ID, -1));
        } else {
            GMLog.send_e(LOG_TAG, "Received unknown action = " + action);
        }
    }


    /**
     * Collects the distinct location ids of the given widgets, keeping -1 for widgets that follow
     * the current position. For example, widgets on locations 5, -1 and 5 give [5, -1].
     */
    private void updateWidgets(ArrayList<Integer> widgetIds) {
        ArrayList<Integer> locationIds = new ArrayList<Integer>();
        boolean updateCurrentLocation = false;

        for (Integer widgetId : widgetIds) {
            WidgetUpdateInfo wui = PreferencesManager.readWidgetData(widgetId);

            int locationId = wui.getLocationId();
            // Once a -1 has been seen the flag stays true, so one current-position widget is
            // enough to trigger the location lookup.
            if (!updateCurrentLocation)
                updateCurrentLocation = locationId == -1;
            if (!locationIds.contains(locationId)) {
                locationIds.add(locationId);
            }
        }


        // The lookup runs in GMLocationService without GPS and carries the id list. The redraw on
        // the next line still proceeds with the last known current location.
        if (updateCurrentLocation) {
            Intent locationIntent = new Intent(getApplicationContext(), GMLocationService.class);
            locationIntent.setAction("com.privara.service.action_find_current_widget_location");
            locationIntent.putIntegerArrayListExtra(ARG_WIDGET_LOCATIONS_LIST, locationIds);
            locationIntent.putExtra("need_gps_search", false);
            startService(locationIntent);
        }

        updateWidgetByLocations(locationIds);
    }

    /**
     * Обновить виджеты нужными локациями
     *
     * @param locationIds Идентификаторы нужных локаций
     */
    private void updateWidgetByLocations(ArrayList<Integer> locationIds) {
        // indexOf finds the first -1. updateWidgets passes distinct ids, so there is at most one.
        int currentLocationIndex = locationIds.indexOf(-1);
        if (currentLocationIndex >= 0) {
            SelectedLocation currentLocation = PreferencesManager.getCurrentLocation();
            // currentLocationIndex is an int, so this is List.remove(int) and removes by position,
            // not the value -1. The list passed in is changed in place, so the caller sees the
            // substituted id.
            locationIds.remove(currentLocationIndex);
            // With no stored current location the -1 is simply dropped. Widgets that follow the
            // current position then redraw only if another id in the list matches their known id.
            if (currentLocation != null) {
                int id = currentLocation.getLocationId();
                if (!locationIds.contains(id)) {
                    locationIds.add(id);
                }
            }
        }

        // A non-forced refresh skips any location whose cached forecast is under five minutes old.
        // Failures are printed so the redraw below still runs on whatever is cached.
        try {
            updateLocationsData(locationIds, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Widgets are matched by known location id and redrawn with cancel=false, which draws the
        // final view from stored data and stamps the edge widget's update time.
        List<WidgetUpdateInfo> widgetInfos = PreferencesManager.readWidgetDataArray();
        for (WidgetUpdateInfo wui : widgetInfos) {
            if (locationIds.contains(wui.getKnownLocationId())) {
                setupWidgets(false, wui.getWidgetId());
            }
        }
    }

    /**
     * Обработка информации по поиску местоположений
     *
     * @param intent Экстра параметры запроса
     */
    private void handleLocationsSearch(Intent intent) {
        //Запускаем сервис и говорим ему что вызвать.
        String cityName = intent.getStringExtra(ARG_LOCATION_NAME);
        // Server errors are turned into a code and message, and searchResult stays null. The
        // response is sent on success and on failure.
        if (cityName != null) {
            int errorCode = 0;
            String errorMessage = null;
            ArrayList<LocationInfo> searchResult = null;
            try {
                searchResult = PrivaraServer.findLocations(cityName);
            } catch (PrivaraError error) {
                error.printStackTrace();
                errorCode = error.getErrorCode();
                errorMessage = error.getErrorString();
            }

            sendLocationResponse(searchResult, errorCode, errorMessage);
        } else {
            // No name means a nearby-location search, handed to GMLocationService. This service
            // sends no response itself in that case.
            Intent locationIntent = new Intent(getApplicationContext(), GMLocationService.class);
            locationIntent.setAction("com.privara.service.action_find_nearby_location");
            startService(locationIntent);
        }
    }

    private void handleCurrentLocationSearch() {
        //Запускаем сервис и говорим ему что вызвать.
        Intent locationIntent = new Intent(getApplicationContext(), GMLocationService.class);
        locationIntent.setAction("com.privara.service.action_find_current_location");
        startService(locationIntent);
    }

    /**
     * Отправить ответ на запрос
     *
     * @param searchResult Результат поиска
     * @param errorCode    Код ошибки
     * @param errorMessage Сообщение
     */
    private void sendLocationResponse(ArrayList<LocationInfo> searchResult, int errorCode, String errorMessage) {
        Intent broadcast = new Intent();

        // The list extra is attached only when the search succeeded. Callers should read
        // ARG_ERROR_CODE first.
        if (errorCode == 0) {
            JSONArray jsonArray = new JSONArray();
            try {
                for (int i = 0; i < searchResult.size(); i++) {
                    jsonArray.put(searchResult.get(i).encode());
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // An encoding failure is reported as a client error. The array still goes out
                // below, holding the entries encoded before the failure.
                errorCode = PrivaraError.PRIVARA_CLIENT_ERROR;
            }
            broadcast.putExtra(ARG_LOCATION_LIST, jsonArray.toString());
        }

        broadcast.putExtra(ARG_ERROR_CODE, errorCode);
        if (errorMessage != null) broadcast.putExtra(ARG_ERROR_MSG, errorMessage);

        broadcast.setAction(MSG_GET_LOCATIONS_RSP);
        sendBroadcast(broadcast);
    }

    /**
     * Зарегистрировать виджет
     *
     * @param intent Экстра параметры запроса
     */
    private void registerNewWidget(Intent intent) {
        // Defaults when extras are missing: widget -1, location -2, type null, name null,
        // transparent background true.
        int widgetId = intent.getIntExtra(ARG_WIDGET_ID, -1);
        int locationId = intent.getIntExtra(ARG_LOCATION_ID, -2);
        String widgetTypeName = intent.getStringExtra(ARG_TYPE_ID);
        String locationName = intent.getStringExtra(ARG_LOCATION_NAME);
        boolean alpha = intent.getBooleanExtra(ARG_ALPHA, true);
        final WidgetUpdateInfo newWidget = new WidgetUpdateInfo(widgetId, locationId, widgetTypeName, alpha, locationName);

        // A widget created with no known location gets the stored current location, if any, so its
        // first draw has data to show.
        if (newWidget.getKnownLocationId() == -1) {
            SelectedLocation sl = PreferencesManager.getCurrentLocation();
            if (sl != null) newWidget.setKnownLocationId(sl.getLocationId());
        }

        PreferencesManager.updateWidgetData(newWidget);

        // From Android O on, a background app must start services with startForegroundService, and
        // that service must then call startForeground itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, GMScreenStateService.class));
        } else {
            startService(new Intent(this, GMScreenStateService.class));
        }
    }

    /**
     * Обновить виджеты
     *
     * @param intent Экстра параметры запроса
     */
    private void handleWidgetsUpdate(Intent intent) {
        ArrayList<Integer> widgets;
        // Widget id -1, the default, selects every stored widget. Any other id selects every
        // stored widget with the same location id, the requested one included.
        int widgetIdFromMessage = intent.getIntExtra(ARG_WIDGET_ID, -1);
        int updateType = intent.getIntExtra(ARG_WIDGET_UPDATE_TYPE, -1);

        widgets = new ArrayList<Integer>();

        if (widgetIdFromMessage == -1) {
            //UPDATE ALL WIDGETS
            final List<WidgetUpdateInfo> widgetUpdateInfos = PreferencesManager.readWidgetDataArray();
            for (WidgetUpdateInfo wui : widgetUpdateInfos) {
                widgets.add(wui.getWidgetId());
            }
        } else {
            // An id not yet stored is registered from this intent's extras first, so
            // readWidgetData below finds it.
            if (!PreferencesManager.isWidgetInList(widgetIdFromMessage)) {
                registerNewWidget(intent);
            }

            WidgetUpdateInfo wui = PreferencesManager.readWidgetData(widgetIdFromMessage);
            int locationId = wui.getLocationId();

            //добавляем все виджеты с данной локацией
            final List<WidgetUpdateInfo> widgetUpdateInfos = PreferencesManager.readWidgetDataArray();
            for (WidgetUpdateInfo w : widgetUpdateInfos) {
                if (locationId == w.getLocationId()) {
                    widgets.add(w.getWidgetId());
                }
            }
        }

        // DISCONNECTED, UNKNOWN and DISCONNECTING set the waiting flag but still draw and refresh.
        // CONNECTING sets the flag and returns before drawing anything. Every other state,
        // CONNECTED and SUSPENDED, clears the flag. The flag is what handleConnectionEvent checks
        // before re-queuing an update.
        NetworkInfo.State state = getNetworkState();
        switch (state) {
            case DISCONNECTING:
            case UNKNOWN:
            case DISCONNECTED:
                PreferencesManager.setWaitForConnection(true);
                mConnectionPresent = false;
                break;
            case CONNECTING:
                PreferencesManager.setWaitForConnection(true);
                mConnectionPresent = false;
                return;
            default:
                PreferencesManager.setWaitForConnection(false);
                mConnectionPresent = true;
                break;
        }
        // This first pass draws with cancel=true: a progress view, or the cached forecast with the
        // "updating" label when the update came from the user.
        for (Integer widgetId : widgets) {
            setupWidgets(true, widgetId, updateType == WIDGET_UPDATE_TYPE_USER);
        }

        // The 1.5 second pause keeps the interim view on screen before updateWidgets fetches data
        // and redraws. An interrupt just ends the pause.
        try {
            Thread.sleep(1500);
        } catch (Exception e) {
        }
        updateWidgets(widgets);
    }

    /**
     * Same intent as forceWidgetsUpdate, but enqueued even when no widget is stored.
     */
    public static void updateAllWidget(Context context) {
        GMLog.send_i(LOG_TAG, "Обновление всех виджетов.");
        Intent updateIntent = new Intent(context, PrivaraInformService.class);
        updateIntent.setAction(MSG_UPDATE_WIDGET);
        updateIntent.putExtra(ARG_WIDGET_ID, -1);
        enqueueWork(context, updateIntent);
    }

    /**
     * Returns each widget's location id once, using its known id when it follows the current
     * position, and skipping widgets with neither. For example, widgets (5), (-1, known 7), (-1,
     * known -1), (5) give [5, 7].
     */
    public static int[] getWidgetLocations() {
        List<WidgetUpdateInfo> widgets = PreferencesManager.readWidgetDataArray();

        ArrayList<Integer> locationsArray = new ArrayList<Integer>();
        for (WidgetUpdateInfo wui : widgets) {
            int locationId = wui.getLocationId();
            if (locationId == -1) {
                locationId = wui.getKnownLocationId();
                if (locationId != -1) {
                    if (!locationsArray.contains(locationId)) {
                        locationsArray.add(locationId);
                    }
                }
            } else {
                if (!locationsArray.contains(locationId)) {
                    locationsArray.add(locationId);
                }
            }
        }

        int result[] = new int[locationsArray.size()];
        for (int i = 0; i < locationsArray.size(); i++) {
            result[i] = locationsArray.get(i);
        }

        return result;
    }

    /**
     * The two-argument form always passes request=true.
     */
    private void setupWidgets(boolean cancel, int widgetId) {
        setupWidgets(cancel, widgetId, true);
    }

    /**
     * cancel=true draws an interim view for normal widgets. cancel=false draws the final view and,
     * for the edge widget, records the update time. request only affects whether the interim
     * cached view shows the "updating" label.
     */
    private void setupWidgets(boolean cancel, int widgetId, boolean request) {
        WidgetUpdateInfo wui = PreferencesManager.readWidgetData(widgetId);

        // Unknown widget ids, and stored entries without a type, are skipped without drawing.
        if (wui == null || wui.getTypeName() == null) {
            return; // no such widget - just skip it
        }

        RemoteViews views;

        AppWidgetManager manager = AppWidgetManager.getInstance(this);

        // The edge view is not drawn per id. The same RemoteViews is pushed to every cocktail id
        // registered for PrivaraWidgetEdge through the Samsung Slook manager.
        if ((widgetId == PrivaraWidgetEdge.WIDGET_EDGE_ID) || (widgetId == -1)) {
            if (wui.getWidgetId() == PrivaraWidgetEdge.WIDGET_EDGE_ID) {
                views = prepareEdgeView(wui);

                if (!cancel) {
                    wui.setUpdateTimestamp(Calendar.getInstance().getTime());
                    PreferencesManager.updateWidgetData(wui);
                }

                SlookCocktailManager cocktailManager = SlookCocktailManager.getInstance(this);
                ComponentName cocktailComponentName = new ComponentName(getPackageName(), PrivaraWidgetEdge.class.getName());
                int[] cocktailIds = cocktailManager.getCocktailIds(cocktailComponentName);
                for (int cocktailId : cocktailIds) {
                    cocktailManager.updateCocktail(cocktailId, views);
                }
            }
        }

        // A normal widget on the cancel pass gets a progress view when it has no resolvable
        // location or no stored forecast, and the cached forecast view otherwise.
        if ((widgetId == -1) || (widgetId > 0)) {
            if (wui.getWidgetId() != PrivaraWidgetEdge.WIDGET_EDGE_ID) {
                if (cancel) {
                    int locationId = wui.getLocationId();
                    if (locationId == -1) {
                        locationId = wui.getKnownLocationId();
                    }
                    if (locationId == -1) {
                        views = setProgressView(wui);
                    } else {
                        LocationWeatherInfo forecast = PreferencesManager.readForecastDataForLocation(locationId);

                        if (forecast == null) {
                            views = setProgressView(wui);
                        } else {
                            views = prepareViews(wui, true, request);
                        }
                    }
                } else {
                    views = prepareViews(wui, false);
                }

                // An exception from AppWidgetManager, for example a widget id the host no longer
                // knows, is printed and ignored so the remaining widgets still update.
                try {
                    manager.updateAppWidget(widgetId, views);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reports DISCONNECTED when there is no ConnectivityManager or no active network, so the
     * caller treats both as offline.
     */
    private NetworkInfo.State getNetworkState() {
        NetworkInfo.State state = NetworkInfo.State.DISCONNECTED;
        ConnectivityManager conMngr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        if (conMngr != null) {
            NetworkInfo info = conMngr.getActiveNetworkInfo();
            if (info != null) {
                state = info.getState();
            }
        }
        return state;
    }

    /**
     * The loop keeps going after per-location failures: a server error or null result skips that
     * location, and the cached forecast is left untouched.
     */
    private void updateLocationsData(ArrayList<Integer> locationIds, boolean forceUpdate) {
        LocationWeatherInfo weatherInfo;
        SelectedLocation selectedLocation = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        for (int locationId : locationIds) {
            GMLog.send_i(LOG_TAG, String.format("Попытка обновления локации: %s", locationId));
            // Freshness uses the absolute age against 300000 ms (5 × 60 × 1000). A forecast stored
            // 2 minutes ago gives 120000 and is skipped, and a timestamp in the future is also
            // treated as fresh while within five minutes.
            if (!forceUpdate) {
                weatherInfo = PreferencesManager.readForecastDataForLocation(locationId);
                if (weatherInfo != null) {
                    String timeStr = dateFormat.format(weatherInfo.getUpdateTime().getTime());
                    GMLog.send_i(LOG_TAG, String.format("Дата обновления: %s", timeStr));
                    long delta = System.currentTimeMillis() - weatherInfo.getUpdateTime().getTime().getTime();
                    if (Math.abs(delta) < FORECAST_MIN_DELTA_UPDATE_TIME * 1000)
                        continue;
                }
            }

            // получаем прогноз погоды для выбранной локации
            weatherInfo = null;
            try {
                weatherInfo = PrivaraServer.getSingleLocationWeather(locationId);
            } catch (PrivaraError error) {
            }

            if (weatherInfo == null) continue;
            // The stored update time is this device's clock at receipt, which is what the
            // freshness check above compares with.
            weatherInfo.setUpdateTime(Calendar.getInstance());
            GMLog.send_i(LOG_TAG, "Погодные данные получены");
            PreferencesManager.updateForecastData(weatherInfo);
            selectedLocation = PreferencesManager.getSelectedLocation(weatherInfo.getCityId());
            // If the server's city name differs from the saved selected location's name, the
            // location details are fetched again and the saved name and region are replaced.
            if (selectedLocation != null && !selectedLocation.getLocationName().equals(weatherInfo.getCityName())) {
                GMLog.send_i(LOG_TAG, String.format("Обнаружено не соответствие имен: %s <-> %s", selectedLocation.getLocationName(), weatherInfo.getCityName()));
                // update location name from server result
                LocationInfo locationInfo = null;
                try {
                    locationInfo = PrivaraServer.getLocationInfo(weatherInfo.getCityId());
                } catch (PrivaraError privaraError) {
                }
                if (locationInfo != null) {
                    GMLog.send_i(LOG_TAG, "Получена информация о локали.");
                    selectedLocation.setLocationName(locationInfo.getCityName());
                    // Region wins when non-empty. Otherwise the country fills the region field.
                    if (locationInfo.getRegion() != null && locationInfo.getRegion().length() > 0)
                        selectedLocation.setRegion(locationInfo.getRegion());
                    else
                        selectedLocation.setRegion(locationInfo.getCountry());
                    PreferencesManager.updateSelectedLocation(selectedLocation);
                }
            }
        }

    }

    /**
     * Refresh order: the user's selected locations, then the current location if enabled and not
     * already listed, then, for a full update, every widget's location, falling back to its known
     * id. Ids are not repeated.
     */
    private void updateSelectedLocations(Intent intent) {
        int locationError = 0;
        String locationErrorMsg = null;

        Intent broadcast = new Intent();

        boolean forceUpdate = intent.getBooleanExtra(ARG_FORCE_UPDATE, false);
        boolean updateAllLocations = intent.getBooleanExtra(ARG_UPDATE_ALL_LOCATION, false);
        ArrayList<Integer> locationIds;
        SelectedLocation currentLocation;

        //готовим список локаций для обновления:
        locationIds = new ArrayList<Integer>();
        //1. выбранные пользователем локации
        List<SelectedLocation> selectedLocations = PreferencesManager.readSelectedLocationsArray();
        for (SelectedLocation loc : selectedLocations) locationIds.add(loc.getLocationId());
        //2. если включена текущая локация, добавляем ее (если ее не пришлось добавить из списка локаций)
        if (PreferencesManager.isEnableCurrentLocation()) {
            currentLocation = PreferencesManager.getCurrentLocation();
            if (currentLocation != null) {
                int id = currentLocation.getLocationId();
                if (!locationIds.contains(id)) {
                    locationIds.add(id);
                }
            }
        }
        //3. если нужно обновить все локации, то добавляем еще и все локации для известных виджетов
        if (updateAllLocations) {
            final List<WidgetUpdateInfo> widgetUpdateInfos = PreferencesManager.readWidgetDataArray();
            for (WidgetUpdateInfo w : widgetUpdateInfos) {
                int id = w.getLocationId();
                if (id == -1) {
                    id = w.getKnownLocationId();
                }
                if (!locationIds.contains(id)) {
                    locationIds.add(id);
                }
            }
        }

        if (locationIds.size() > 0) {
            try {
                // The app registers with the server first if it has no hash. Per-location errors
                // are swallowed inside updateLocationsData, so the error code sent below comes
                // from the registration step.
                if (!PrivaraServer.isHashPresent()) {
                    PrivaraServer.registerApp();
                }
                // The refresh is padded to at least 1500 ms. If it took 400 ms, the thread sleeps
                // 1100 ms more before the broadcast.
                long startTs = System.currentTimeMillis();
                updateLocationsData(locationIds, forceUpdate);
                long endTs = System.currentTimeMillis();
                long delta = endTs - startTs;
                if (delta < 1500) {
                    try {
                        Thread.sleep(1500 - delta);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (PrivaraError e) {
                e.printStackTrace();
                locationError = e.getErrorCode();
                locationErrorMsg = e.getErrorString();
            }
        }
        //рассылаем результат выполнения всем интересующимся
        broadcast.putExtra(ARG_ERROR_CODE, locationError);
        if (locationErrorMsg != null) broadcast.putExtra(ARG_ERROR_MSG, locationErrorMsg);

        broadcast.setAction(MSG_FORECAST_UPDATED);
        sendBroadcast(broadcast);

        // Widgets whose known location was in the refresh list are redrawn from the updated store.
        List<WidgetUpdateInfo> widgetInfos = PreferencesManager.readWidgetDataArray();
        for (WidgetUpdateInfo wui : widgetInfos) {
            if (locationIds.contains(wui.getKnownLocationId())) {
                setupWidgets(false, wui.getWidgetId());
            }
        }

    }

    /**
     * Math.random() * 10000 rounded gives a value from 0 to 10000 inclusive.
     */
    private long generateId() {
        return Math.round(Math.random() * 10000);
    }

    private RemoteViews setProgressView(WidgetUpdateInfo wui) {
        return setProgressView(wui.getLocationName(), wui.getTypeName(), wui.getAlphaBackground());
    }

    /**
     * The progress layout uses a placeholder image from WeatherImageBuilder with no weather and no
     * sun data. Its size is 100 dp for the short type and 120 dp otherwise, so at density 2.0 it
     * is 200 or 240 pixels.
     */
    private RemoteViews setProgressView(String locationName, String typeName, boolean alpha) {

        RemoteViews views;
        int bitmapSize;

        if (typeName.equals(TYPE_SHORT)) {
            views = new RemoteViews(getPackageName(), R.layout.widget_updating_21);
            bitmapSize = (int) (100 * mDisplayMetrics.density);

        } else {
            views = new RemoteViews(getPackageName(), R.layout.widget_updating);
            bitmapSize = (int) (120 * mDisplayMetrics.density);
        }

        Bitmap weatherBmp = WeatherImageBuilder.getImageFromWeather(this, null, new ArrayList<SunInfo>(), bitmapSize);

        views.setTextViewText(R.id.text_city, locationName);
        views.setImageViewBitmap(R.id.weather_image, weatherBmp);

        if (!alpha) {
            views.setImageViewResource(R.id.background, R.drawable.widget_back_black_trans);
        }

        return views;
    }

//Edge functions
    private static int[] def_colors = {0xffff0000, 0xffff7800, 0xffffd300, 0xff68d910, 0xffc8efa7, 0xffc8f0ff, 0xff20c5ff, 0xff1045ff, 0xff6700f9, 0xff5600af};
    /**
     * Paired by index with def_colors: each temperature in this descending table maps to the color
     * at the same position, and getTemperatureColor blends between neighbours.
     */
    private static int[] def_temper = {40, 30, 20, 10, 1, 0, -10, -20, -30, -40};

    /**
     * A temperature equal to a table entry takes that entry's color. Above 40 or below -40 the end
     * colors are used. Otherwise the two neighbouring entries are blended per channel.
     */
    public static int getTemperatureColor(int temp) {
        int color = 0;

        for (int i = 0; i < def_temper.length; i++) {
            if (temp == def_temper[i]) {
                color = def_colors[i];
                break;
            }
        }

        // Table colors all have a full alpha byte, so 0 can only mean no exact match was found.
        if (color == 0) {
            if (def_temper[0] < temp) {
                color = def_colors[0];
            } else if (def_temper[def_temper.length - 1] > temp) {
                color = def_colors[def_temper.length - 1];
            } else {
                int idx1 = -1;
                int idx2 = -1;

                // Finds the pair with def_temper[i-1] > temp > def_temper[i]. For 15 that is 20 at
                // index 2 and 10 at index 3.
                for (int i = 1; i < def_temper.length; i++) {
                    if ((def_temper[i - 1] > temp) && (def_temper[i] < temp)) {
                        idx1 = i - 1;
                        idx2 = i;
                        break;
                    }
                }

                // Blend from the lower entry: channel = low + (high - low) / dTemper * temp0, with
                // integer division done before the multiply. For 15: dTemper=10 and temp0=5. Red
                // is 104 + 151/10*5 = 104 + 75 = 179, green is 217 + (-6)/10*5 = 217, and blue is
                // 16 + (-16)/10*5 = 11.
                int dTemper = def_temper[idx1] - def_temper[idx2];
                int temp0 = temp - def_temper[idx2];

                int R = Color.red(def_colors[idx2]) +
                        (Color.red(def_colors[idx1]) - Color.red(def_colors[idx2])) / dTemper * temp0;
                int G = Color.green(def_colors[idx2]) +
                        (Color.green(def_colors[idx1]) - Color.green(def_colors[idx2])) / dTemper * temp0;
                int B = Color.blue(def_colors[idx2]) +
                        (Color.blue(def_colors[idx1]) - Color.blue(def_colors[idx2])) / dTemper * temp0;

                color = Color.rgb(R, G, B);
            }
        }
        return color;
    }

    private void setEdgeTextProgress(RemoteViews views, int temp) {
        //расщиение в ландшафте/портрете
        boolean portrait = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        int sizeWidget = (portrait) ? getResources().getDisplayMetrics().heightPixels : getResources().getDisplayMetrics().widthPixels;
        //celsius ?
        boolean celsius = PreferencesManager.getTemperatureUnits() == PreferencesManager.TEMPERATURE_UNITS_CELSIUS;

        // The bounds and per-degree steps differ by unit: Celsius clamps to -69..59 at 15 px a
        // degree, and Fahrenheit clamps to -77..139 at 9 px a degree.
        int min = (celsius) ? -69 : -77;
        int max = (celsius) ? 59 : 139;
        int px_value = (celsius) ? 15 : 9;
        int ps_value = (celsius) ? 2257 : 2267;

        int curTemp = CommonUtils.convertTemperature(temp);
        int shownTemp;
        if (curTemp < min) {
            shownTemp = min;
        } else if (curTemp > max) {
            shownTemp = max;
        } else {
            shownTemp = curTemp;
        }

        // textWidth = size - (ps - |min - shown| × px). In Celsius with a 2960 px side, -80 clamps
        // to -69 and gives 2960 - 2257 = 703. A reading of 20 gives 2960 - (2257 - 89 × 15) =
        // 2038.
        int textWidth = sizeWidget - (ps_value - Math.abs(min - shownTemp) * px_value);

        views.setInt(R.id.text_background_land, "setWidth", textWidth);
        views.setInt(R.id.text_background_port, "setHeight", textWidth);

        // The color uses the raw temperature argument, while the bar length above uses the
        // unit-converted value.
        views.setInt(R.id.text_background_land, "setBackgroundColor", getTemperatureColor(temp));
        views.setInt(R.id.text_background_port, "setBackgroundColor", getTemperatureColor(temp));
    }

    /**
     * Builds the edge layout from the widget's location, falling back to its known id. The units
     * label, the thermometer mask and the site link are set even without a forecast.
     */
    private RemoteViews prepareEdgeView(WidgetUpdateInfo wui) {
        RemoteViews views;
        LocationWeatherInfo weatherInfo;
        int forecastIndex;

        views = new RemoteViews(getPackageName(), R.layout.widget_edge);
        int locationId = wui.getLocationId();
        if (locationId == -1) {
            locationId = wui.getKnownLocationId();
        }

        weatherInfo = null;
        if (locationId != -1) {
            weatherInfo = PreferencesManager.readForecastDataForLocation(locationId);
        }

        views.setTextViewText(R.id.text_unit_thermo, PreferencesManager.getTemperatureUnitsString(this));
        if (PreferencesManager.getTemperatureUnits() == PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT) {
            views.setImageViewResource(R.id.image_thermo_mask, R.drawable.edge_termo_mask_f);
        } else {
            views.setImageViewResource(R.id.image_thermo_mask, R.drawable.edge_termo_mask_c);
        }

        //go to site
        String privaraUrl = CommonUtils.getPrivaraUrl(locationId);
        // The site URL from CommonUtils has "android" replaced with "edge" before being opened
        // with ACTION_VIEW.
        privaraUrl = privaraUrl.replace("android", "edge");
        Intent goIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privaraUrl));
        views.setOnClickPendingIntent(R.id.text_go_to_site, PendingIntent.getActivity(this, 0, goIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        if (weatherInfo != null) {
            forecastIndex = weatherInfo.getActualWeatherIndexWidget();
            WeatherInfo actualWeather = weatherInfo.getActualWeather();
            // Index 0 or above takes that forecast entry's temperature, and -2 takes the actual
            // weather. Any other value leaves the bar and the refresh tap unset.
            if ((forecastIndex >= 0) || (forecastIndex == -2)) {
                setEdgeTextProgress(views, (forecastIndex >= 0) ?
                        weatherInfo.getForecast().get(forecastIndex).getTemperature() :
                        actualWeather.getTemperature());

                // Tapping the units label sends a user-type update for the edge widget id to the
                // PrivaraWidgetEdge receiver.
                Intent updateIntent = new Intent(this, PrivaraWidgetEdge.class);
                updateIntent.setAction("com.privara.widget.edge.UPDATE");
                updateIntent.putExtra(ARG_WIDGET_UPDATE_TYPE, PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
                updateIntent.putExtra(PrivaraInformService.ARG_WIDGET_ID, PrivaraWidgetEdge.WIDGET_EDGE_ID);

                // PendingIntent treats intents that differ only in extras as the same one. The
                // data URI makes this intent distinct, so FLAG_UPDATE_CURRENT does not overwrite
                // another widget's pending intent.
                updateIntent.setData(Uri.withAppendedPath(Uri.parse("gismeteowidget://widget/id/#update-10"),
                        String.valueOf(PrivaraWidgetEdge.WIDGET_EDGE_ID)));

                views.setOnClickPendingIntent(R.id.text_unit_thermo, PendingIntent.getBroadcast(this, 0, updateIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
        }
        return views;
    }

    private RemoteViews prepareViews(WidgetUpdateInfo wui, boolean cancel) {
        return prepareViews(wui, cancel, true);
    }

    private RemoteViews prepareViews(WidgetUpdateInfo wui, boolean cancel, boolean request) {
        LocationWeatherInfo weatherInfo = null;

        // A widget that follows the current position draws its known location. With neither id,
        // the forecast stays null and the no-data branches below are used.
        int locationId = wui.getLocationId();
        if (locationId == -1) {
            locationId = wui.getKnownLocationId();
        }
        if (locationId != -1) {
            weatherInfo = PreferencesManager.readForecastDataForLocation(locationId);
        }

        return prepareViews(weatherInfo, this, null, null, wui.getWidgetId(), locationId, wui.getLocationName(), wui.getTypeName(), wui.getAlphaBackground(), cancel, request);
    }

    /**
     * The only call here passes null provider and package names, so clicks go to
     * PrivaraWidgetLarge in this app's context. Layout and image size depend on type: short uses a
     * third of the screen width, and both large types use a quarter, so 360 or 270 pixels on a
     * 1080 pixel wide screen.
     */
    private RemoteViews prepareViews(LocationWeatherInfo weatherInfo, Context context, String widgetProviderName, String widgetPackageName,
                                     int widgetId, int locationId, String locationName, String typeName, boolean alpha, boolean cancel, boolean request) {

        Context ctx = context;
        int resVId;
        RemoteViews views;
        final float density = mDisplayMetrics.density;

        int bitmapSize;
        if (typeName.equals(TYPE_SHORT)) {
            resVId = R.layout.widget_main_21;
            views = new RemoteViews(ctx.getPackageName(), resVId);
            bitmapSize = getResources().getDisplayMetrics().widthPixels / 3;
        } else {
            if (typeName.equals(TYPE_LARGE_MANY)) {
                bitmapSize = getResources().getDisplayMetrics().widthPixels / 4;
                resVId = R.layout.widget_main_41_4;
                views = new RemoteViews(ctx.getPackageName(), resVId);
            } else {
                bitmapSize = getResources().getDisplayMetrics().widthPixels / 4;
                resVId = R.layout.widget_main_41_1;
                views = new RemoteViews(ctx.getPackageName(), resVId);
            }
        }

        // This placeholder image fills every image slot first, so slots without forecast data
        // still show something.
        Bitmap weatherBmp = WeatherImageBuilder.getImageFromWeather(this, null, new ArrayList<SunInfo>(), bitmapSize);

        // The four-day layout has two image views per day. Both get the same bitmap and exactly
        // one is made visible.
        if (typeName.equals(TYPE_LARGE_MANY)) {
            if (!alpha) {
                views.setImageViewResource(R.id.background, R.drawable.widget_back_black_trans);
            }

            views.setImageViewBitmap(R.id.weather_image_1, weatherBmp);
            views.setImageViewBitmap(R.id.weather_image_1_2, weatherBmp);
            views.setViewVisibility(R.id.weather_image_1, View.INVISIBLE);
            views.setViewVisibility(R.id.weather_image_1_2, View.VISIBLE);

            views.setImageViewBitmap(R.id.weather_image_2, weatherBmp);
            views.setImageViewBitmap(R.id.weather_image_2_2, weatherBmp);
            views.setViewVisibility(R.id.weather_image_2, View.INVISIBLE);
            views.setViewVisibility(R.id.weather_image_2_2, View.VISIBLE);

            views.setImageViewBitmap(R.id.weather_image_3, weatherBmp);
            views.setImageViewBitmap(R.id.weather_image_3_2, weatherBmp);
            views.setViewVisibility(R.id.weather_image_3, View.INVISIBLE);
            views.setViewVisibility(R.id.weather_image_3_2, View.VISIBLE);

            views.setImageViewBitmap(R.id.weather_image_4, weatherBmp);
            views.setImageViewBitmap(R.id.weather_image_4_2, weatherBmp);
            views.setViewVisibility(R.id.weather_image_4, View.INVISIBLE);
            views.setViewVisibility(R.id.weather_image_4_2, View.VISIBLE);

            views.setTextViewText(R.id.text_temerature_1, "");
            views.setTextViewText(R.id.text_date_1, "");
            views.setTextViewText(R.id.text_temerature_2, "");
            views.setTextViewText(R.id.text_date_2, "");
            views.setTextViewText(R.id.text_temerature_3, "");
            views.setTextViewText(R.id.text_date_3, "");
            views.setTextViewText(R.id.text_temerature_4, "");
            views.setTextViewText(R.id.text_date_4, "");

            // Set when the forecast has at least one daily entry. Without one, the city text is
            // replaced by the no-data string.
            boolean complete_info;                      //полные данные
            if (weatherInfo == null) {
                complete_info = false;
            } else {
                ArrayList<WeatherInfoDaily> wi = weatherInfo.getDailyForecast();
                if ((wi == null) || (wi.size() <= 0)) {
                    complete_info = false;
                } else {
                    complete_info = true;

                    // Precipitation, storm or fog on any of the first four days switches every
                    // slot to the plain image view, so all days use the same variant.
                    boolean precipitation_or_storm = false;
                    for (int i = 0; i < ((wi.size() < 4) ? wi.size() : 4); i++) {
                        if ((wi.get(i).getPrecipitationType() != 0) || (wi.get(i).getStorm() != 0) || PhenomenonsHelper.getIsFogForPhenomenon(wi.get(i).getCurrentWeatherCode())) {
                            precipitation_or_storm = true;
                            break;
                        }
                    }

                    WeatherInfoDaily wi_i;
                    Bitmap bmp;
                    CharSequence date;
                    // At most four days are shown. With fewer daily entries the remaining slots
                    // keep the cleared texts and the placeholder image.
                    for (int i = 0; i < ((wi.size() < 4) ? wi.size() : 4); i++) {
                        wi_i = wi.get(i);
                        date = getItemDateString(context, wi_i.getTime(), wi_i.getTimeOfDay(), false);

                        switch (i) {
                            case 0:
                                views.setTextViewText(R.id.text_temerature_1, prepareColoredStringTemp(wi_i.getTemperature(), wi_i.getTemperature2()));
                                views.setTextViewText(R.id.text_date_1, date);

                                bmp = WeatherImageBuilder.getImageFromWeatherOnlySun(this, wi_i, bitmapSize);
                                views.setImageViewBitmap(R.id.weather_image_1, bmp);
                                views.setImageViewBitmap(R.id.weather_image_1_2, bmp);
                                if (precipitation_or_storm) {
                                    views.setViewVisibility(R.id.weather_image_1_2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_1, View.VISIBLE);
                                } else {
                                    views.setViewVisibility(R.id.weather_image_1, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_1_2, View.VISIBLE);
                                }
                                break;
                            case 1:
                                views.setTextViewText(R.id.text_temerature_2, prepareColoredStringTemp(wi_i.getTemperature(), wi_i.getTemperature2()));
                                views.setTextViewText(R.id.text_date_2, date);

                                bmp = WeatherImageBuilder.getImageFromWeatherOnlySun(this, wi_i, bitmapSize);
                                views.setImageViewBitmap(R.id.weather_image_2, bmp);
                                views.setImageViewBitmap(R.id.weather_image_2_2, bmp);
                                if (precipitation_or_storm) {
                                    views.setViewVisibility(R.id.weather_image_2_2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_2, View.VISIBLE);
                                } else {
                                    views.setViewVisibility(R.id.weather_image_2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_2_2, View.VISIBLE);
                                }
                                break;
                            case 2:
                                views.setTextViewText(R.id.text_temerature_3, prepareColoredStringTemp(wi_i.getTemperature(), wi_i.getTemperature2()));
                                views.setTextViewText(R.id.text_date_3, date);
                                bmp = WeatherImageBuilder.getImageFromWeatherOnlySun(this, wi_i, bitmapSize);
                                views.setImageViewBitmap(R.id.weather_image_3, bmp);
                                views.setImageViewBitmap(R.id.weather_image_3_2, bmp);
                                if (precipitation_or_storm) {
                                    views.setViewVisibility(R.id.weather_image_3_2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_3, View.VISIBLE);
                                } else {
                                    views.setViewVisibility(R.id.weather_image_3, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_3_2, View.VISIBLE);
                                }
                                break;
                            case 3:
                                views.setTextViewText(R.id.text_temerature_4, prepareColoredStringTemp(wi_i.getTemperature(), wi_i.getTemperature2()));
                                views.setTextViewText(R.id.text_date_4, date);
                                bmp = WeatherImageBuilder.getImageFromWeatherOnlySun(this, wi_i, bitmapSize);
                                views.setImageViewBitmap(R.id.weather_image_4, bmp);
                                views.setImageViewBitmap(R.id.weather_image_4_2, bmp);
                                if (precipitation_or_storm) {
                                    views.setViewVisibility(R.id.weather_image_4_2, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_4, View.VISIBLE);
                                } else {
                                    views.setViewVisibility(R.id.weather_image_4, View.INVISIBLE);
                                    views.setViewVisibility(R.id.weather_image_4_2, View.VISIBLE);
                                }
                                break;
                        }
                    }
                }
            }

            if (!complete_info) {
                views.setTextViewText(R.id.text_city, getResources().getString(R.string.common_nodata));
            }

            if (weatherInfo != null) {
                //set location name
                String locString = weatherInfo.getCityName();
                // The "updating" label appears only on the interim pass of a user-requested
                // update. Otherwise eight spaces keep the label's space. In that case a name over
                // 23 characters is cut to 20 plus "...", so a 24-character name becomes 23.
                if (cancel && request) {
                    views.setTextViewText(R.id.text_weather_refreshed, getString(R.string.main_update_weather));
                    if (locString.length() > 23) {
                        locString = locString.substring(0, 20) + "...";
                    }
                } else {
                    views.setTextViewText(R.id.text_weather_refreshed, "        ");
                }
                views.setTextViewText(R.id.text_city, locString);

            } else {
                if (cancel && request) {
                    views.setTextViewText(R.id.text_weather_refreshed, getString(R.string.main_update_weather));
                } else {
                    views.setTextViewText(R.id.text_weather_refreshed, "        ");
                }
            }
        } else {
            //handle progress for sunny
            if (typeName.equals(TYPE_SHORT)) {
                // The single-day layouts start with texts cleared and the placeholder image, and
                // the forecast index below decides what replaces them.
                views.setImageViewBitmap(R.id.weather_image, weatherBmp);
            } else {
                views.setImageViewBitmap(R.id.weather_image, weatherBmp);
                views.setImageViewBitmap(R.id.weather_image2, weatherBmp);
            }
            views.setTextViewText(R.id.text_temerature, "");
            views.setTextViewText(R.id.text_city, "");
            views.setTextViewText(R.id.text_weather_desc, "");
            views.setTextViewText(R.id.text_date, "");
            views.setTextViewText(R.id.text_weather_refreshed, "        ");

            if (weatherInfo != null) {
                String locString = weatherInfo.getCityName();
                final int forecastIndex = weatherInfo.getActualWeatherIndexWidget();
                WeatherInfo actualWeather;

                actualWeather = weatherInfo.getActualWeather();

                // Index 0 or above draws that forecast entry, and -2 draws the actual weather. The
                // large layout shows the date with the month and the short one without.
                if ((forecastIndex >= 0) || (forecastIndex == -2)) {

                    actualWeather = (forecastIndex >= 0) ? weatherInfo.getForecast().get(forecastIndex) : actualWeather;

                    CharSequence dateString = typeName.equals(TYPE_SHORT) ?
                            getItemDateString(context, actualWeather.getTime(), actualWeather.getTimeOfDay(), false) :
                            getItemDateString(context, actualWeather.getTime(), actualWeather.getTimeOfDay(), true);

                    views.setTextViewText(R.id.text_temerature, prepareColoredStringTemp(actualWeather.getTemperature(), null));
                    views.setTextViewText(R.id.text_city, locString);
                    views.setTextViewText(R.id.text_weather_desc, actualWeather.getFullDesc());
                    views.setTextViewText(R.id.text_date, dateString);
                    if (cancel && request) {
                        views.setTextViewText(R.id.text_weather_refreshed, getString(R.string.main_update_weather));
                    } else {
                        views.setTextViewText(R.id.text_weather_refreshed, "        ");
                    }

                    if (!alpha) {
                        views.setImageViewResource(R.id.background, R.drawable.widget_back_black_trans);
                    }

                    Bitmap bmp = WeatherImageBuilder.getImageFromWeather(this, actualWeather, weatherInfo.getSunInfoData(), bitmapSize);

                    if (typeName.equals(TYPE_SHORT)) {
                        views.setImageViewBitmap(R.id.weather_image, bmp);
                    } else {
                        // On the large layout, clear weather goes in weather_image2 and
                        // precipitation, storm or fog in weather_image, with the other view
                        // hidden.
                        if ((actualWeather.getPrecipitationType() == 0) && (actualWeather.getStorm() == 0) && (!PhenomenonsHelper.getIsFogForPhenomenon(actualWeather.getCurrentWeatherCode()))) {
                            views.setImageViewBitmap(R.id.weather_image2, bmp);
                            views.setViewVisibility(R.id.weather_image2, View.VISIBLE);
                            views.setViewVisibility(R.id.weather_image, View.INVISIBLE);
                        } else {
                            views.setImageViewBitmap(R.id.weather_image, bmp);
                            views.setViewVisibility(R.id.weather_image, View.VISIBLE);
                            views.setViewVisibility(R.id.weather_image2, View.INVISIBLE);
                        }
                    }
                } else if (forecastIndex == -1) {
                    // With index -1 the view shows today's date, a "--°" temperature and the "X"
                    // image. Unlike the other branches, the "updating" label here depends only on
                    // cancel.
                    final Calendar calendar = Calendar.getInstance();
                    CharSequence dateString = typeName.equals(TYPE_SHORT) ?
                            getItemDateString(context, calendar.getTime(), actualWeather.getTimeOfDay(), false) :
                            getItemDateString(context, calendar.getTime(), actualWeather.getTimeOfDay(), false);

                    Bitmap bmp = WeatherImageBuilder.getImageFromCode(this, "X", bitmapSize);
                    views.setTextViewText(R.id.text_temerature, "--°");
                    views.setTextViewText(R.id.text_city, locString);
                    views.setTextViewText(R.id.text_weather_desc, "");
                    views.setTextViewText(R.id.text_date, dateString);
                    if (cancel) {
                        views.setTextViewText(R.id.text_weather_refreshed, getString(R.string.main_update_weather));
                    } else {
                        views.setTextViewText(R.id.text_weather_refreshed, "        ");
                    }
                    views.setImageViewBitmap(R.id.weather_image, bmp);
                    views.setViewVisibility(R.id.weather_image, View.VISIBLE);
                    views.setViewVisibility(R.id.weather_image2, View.GONE);

                    if (!alpha) {
                        views.setImageViewResource(R.id.background, R.drawable.widget_back_black_trans);
                    }
                }
            } else {
                // No stored forecast: no-data text, "--" date and the "X" image, with the second
                // image view removed from layout (GONE).
                final Bitmap bmp = WeatherImageBuilder.getImageFromCode(this, "X", bitmapSize);

                views.setTextViewText(R.id.text_temerature, "--°");
                views.setTextViewText(R.id.text_city, getResources().getString(R.string.common_nodata));
                views.setTextViewText(R.id.text_weather_desc, "");
                if (cancel && request) {
                    views.setTextViewText(R.id.text_weather_refreshed, getString(R.string.main_update_weather));
                } else {
                    views.setTextViewText(R.id.text_weather_refreshed, "        ");
                }
                views.setTextViewText(R.id.text_date, "--");
                views.setImageViewBitmap(R.id.weather_image, bmp);
                views.setViewVisibility(R.id.weather_image, View.VISIBLE);
                views.setViewVisibility(R.id.weather_image2, View.GONE);

                if (!alpha) {
                    views.setImageViewResource(R.id.background, R.drawable.widget_back_black_trans);
                }
            }
        }

        Class<?> clazz = null;

        if (widgetProviderName == null) {
            clazz = PrivaraWidgetLarge.class;
            ctx = context;
        } else {
            // Loads a provider class from another package. If the package or class is missing, the
            // error is printed, clazz stays null and no click intents are attached.
            try {
                ctx = createPackageContext(widgetPackageName, Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
                final ClassLoader cl = ctx.getClassLoader();
                clazz = cl.loadClass(widgetProviderName);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
                ctx = context;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                ctx = context;
            }
        }

        if (clazz != null) {
            PendingIntent pendingIntent;
            // The widget id in the data URI keeps each widget's pending intents distinct, since
            // PendingIntent ignores extras when matching.
            Uri data = Uri.withAppendedPath(Uri.parse("gismeteowidget://widget/id/#update" + widgetId), String.valueOf(widgetId));
            Intent goIntent = new Intent(this, MainScreen2.class);
            goIntent.putExtra(PrivaraInformService.ARG_WIDGET_ID, widgetId);
            goIntent.setData(data);

            // The open-app intent is attached before the refresh intent. setWidgetViewClick puts
            // it on every view, and the refresh label's handler below then overrides it for that
            // one view.
            pendingIntent = PendingIntent.getActivity(this, 0, goIntent, 0);


            // collect views under the clicked view

            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // generate view hierarchy for current layout
            ViewGroup rootView = (ViewGroup) inflater.inflate(views.getLayoutId(), null);
            // The layout is inflated locally only to walk its view tree and collect view ids. The
            // inflated views themselves are not shown.
            setWidgetViewClick(rootView, pendingIntent, views);


            Intent updateIntent = new Intent(ctx, clazz);
            updateIntent.setAction("com.privara.widget.UPDATE");
            updateIntent.putExtra(PrivaraInformService.ARG_WIDGET_UPDATE_TYPE, PrivaraInformService.WIDGET_UPDATE_TYPE_USER);
            updateIntent.putExtra(PrivaraInformService.ARG_WIDGET_ID, widgetId);

            updateIntent.setData(data);

            views.setOnClickPendingIntent(R.id.text_weather_refreshed, PendingIntent.getBroadcast(this, 0,
                    updateIntent, PendingIntent.FLAG_UPDATE_CURRENT));

        }

        return views;
    }

    /**
     * Recurses through nested ViewGroups, setting the same pending intent on each group and on
     * each leaf view.
     */
    private void setWidgetViewClick(ViewGroup rootView, PendingIntent pendingIntent, RemoteViews views) {
        views.setOnClickPendingIntent(rootView.getId(), pendingIntent);

        for (int i = 0; i < rootView.getChildCount(); i++) {
            if (rootView.getChildAt(i) instanceof ViewGroup) {
                setWidgetViewClick((ViewGroup) rootView.getChildAt(i), pendingIntent, views);
            } else {
                views.setOnClickPendingIntent(rootView.getChildAt(i).getId(), pendingIntent);
            }
        }
    }

    /**
     * Formats one temperature or a "low...high" range as HTML font tags. Each value is colored by
     * its unconverted sign (negative "#3399cc", else "#cc9900") and then converted to the user's
     * units. A value of -9999 is left out, and a null second value means a single reading.
     */
    private CharSequence prepareColoredStringTemp(Integer temp0, Integer temp1) {
        String str;
        StringBuilder builder = new StringBuilder();

        String color0 = "#cc9900";
        String color1 = "#cc9900";
        Integer temp;

        if (temp0 != -9999) {
            color0 = (temp0 < 0) ? "#3399cc" : "#cc9900";
            builder.append("<font color='" + color0 + "'>");
            temp = CommonUtils.convertTemperature(temp0);
            builder.append(CommonUtils.tempToStr(temp.intValue()));
            str = CommonUtils.tempToStr(temp);
            // The "..." separator is added only when a second temperature will follow, so -3 and 2
            // render as two colored parts joined by "...".
            if ((temp1 != null) && (temp1 != -9999)) {
                builder.append("...");
                str = str + "...";
            }
            builder.append("</font>");
        } else {
            str = "";
        }

        if ((temp1 != null) && (temp1 != -9999)) {
            color1 = (temp1 < 0) ? "#3399cc" : "#cc9900";
            builder.append("<font color='" + color1 + "'>");
            temp = CommonUtils.convertTemperature(temp1);
            builder.append(CommonUtils.tempToStr(temp.intValue()));
            builder.append("</font>");
            str = str + CommonUtils.tempToStr(temp);
        }
        // If HTML parsing runs out of memory, the same text is returned plain, without colors.
        try {
            return (Spannable) Html.fromHtml(builder.toString());
        } catch (OutOfMemoryError e) {
            return str;
        }
    }

    /**
     * Produces "<weekday>, <day>", with " <month>" added when showMonth is set. The weekday and
     * month come from CommonUtils, and the day number uses the app's locale.
     */
    private CharSequence getItemDateString(Context context, Date date, int timeOfDay, boolean showMonth) {
        Locale locale = PreferencesManager.getApplicationLocale();
        SimpleDateFormat df_day = new SimpleDateFormat("d", locale);
        // The day number is formatted in GMT, not the device zone.
        df_day.setTimeZone(TimeZone.getTimeZone("GMT"));

        StringBuilder builder = new StringBuilder();
        if (showMonth) {
            builder.append(CommonUtils.getDayOfWeek(context, date, true) + ", ");
            builder.append(df_day.format(date) + " ");
            builder.append(CommonUtils.getMonth(context, date));
        } else {
            builder.append(CommonUtils.getDayOfWeek(context, date, true) + ", ");
            builder.append(df_day.format(date));
        }

        return Html.fromHtml(builder.toString());
    }

    /**
     * Only widgets whose location id is -1 take the new id, as their known location. The whole
     * list is then saved back in one call.
     */
    public static void updateWidgetsLocation(int locationId) {
        ArrayList<WidgetUpdateInfo> widgetUpdateInfos = PreferencesManager.readWidgetDataArray();
        for (WidgetUpdateInfo w : widgetUpdateInfos) {
            if (w.getLocationId() == -1) {
                w.setKnownLocationId(locationId);
            }
        }

        PreferencesManager.updateWidgetData(widgetUpdateInfos);
    }

}
