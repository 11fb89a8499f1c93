package com.rennevo.privara.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.widget.WidgetUpdateInfo;
import com.privara.client.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmlog.GMLog;
import ru.privara.gmutils.GMUtils;

/**
 * Класс для высокоуровневого доступа к настройкам приложения
 * 
 * 	Все данные сохраняемые в SharedPreferences нужно считывать
 *  и записывать в переменные которые содержат эти данные.
 *  Например Hashtable<Integer, WidgetUpdateInfo> mWidgetData;
 *  При любых операциях с данными нужно использовать эти 
 *  специальные переменные, а не обращаться к SharedPreferences
 */
public final class PreferencesManager {
	private static final String LOG_TAG = "PreferencesManager";
	
	//---- Настройки приложения--------------------------------//
	
	// Идентификатор группы настроек приложения
	public final static String PREFS_ID = "com.rennevo.privara.preferences";
	
	// Показывалось ли сообщение о настройке местоположения
	public final static String LOC_MESSAGE_SHOWN_ID = "com.rennevo.privara.preferences.location_message";
	
	// Идентификатор настройки для времени данных о погоде
	public final static String DATA_TIMESTAMP_ID = "com.rennevo.privara.preferences.data.timestamp";
	
	// Идентификатор настройки для данных о темах приложения
	public final static String SKIN_PATH_ID = "com.rennevo.privara.preferences.skinpath";
	
	// Идентификатор настройки для списка выбранных до этого городов
	public final static String SELECTED_LOCATIONS_ID = "com.rennevo.privara.preferences.selected_locations";
	
	// Идентификатор настройки для данных о текущем местоположении
	public final static String CURRENT_LOCATION_ID = "com.rennevo.privara.preferences.current_location";
	
	// Идентификатор настройки для данных о прогнозе для текущего местоположения
	public final static String CURRENT_FORECAST_DATA = "com.rennevo.privara.preferences.current_forecast";
	
	// Идентификатор настройки для данных о погоде на выбранных пользователем локациях
	public final static String FORECAST_DATA_ID = "com.rennevo.privara.preferences.data";
	
	// Идентификатор настройки для данных о ID выбранной пользователем локации
	public final static String ACTIVE_LOCATION_ID = "com.rennevo.privara.preferences.active_location";
	
	// Идентификатор настройки для данных о созданных пользователем виджетах
	public final static String WIDGET_DATA_ID = "com.rennevo.privara.preferences.widget_data";
	
	// Идентификатор настройки для данных о флаге ожидания соединения с сетью
	public final static String CONNECTION_WAIT_ID ="com.rennevo.privara.preferences.wait_connection";
	
	// Идентификатор настройки для данных о флаге первого запуска
	public final static String FIRST_LAUNCH_ID = "com.rennevo.privara.preferences.first_launch";
	
	// Идентификатор настройки для данных о языковом коде пользователя
	public final static String LANGUAGE_CODE_ID = "com.rennevo.privara.preferences.language_code";
	
	//---- Настройки единиц измерений--------------------------------//
	// Идентификатор настройки для данных о единицах измерения
	public final static String TEMPERATURE_UNITS_ID = "com.rennevo.privara.preferences.units.temperature";
	public final static String DISTANCE_UNITS_ID = "com.rennevo.privara.preferences.units.distance";
	public final static String SPEED_UNITS_ID = "com.rennevo.privara.preferences.units.speed";
	public final static String PRESSURE_UNITS_ID = "com.rennevo.privara.preferences.units.pressure";
											   
	// значения единиц измерения
	public static final int TEMPERATURE_UNITS_CELSIUS = 0;
	public static final int TEMPERATURE_UNITS_FAHRENHEIT = 1;
	
	public static final int DISTANCE_UNITS_MILES = 0;
	public static final int DISTANCE_UNITS_KILOMETERS = 1;
	
	public static final int SPEED_UNITS_MPS = 0;
	public static final int SPEED_UNITS_MPH = 1;
	public static final int SPEED_UNITS_KMH = 2;
	public static final int SPEED_UNITS_KN = 3;
	
	public static final int PRESSURE_UNITS_MMHG = 0;
	public static final int PRESSURE_UNITS_INHG = 1;
	public static final int PRESSURE_UNITS_KPA = 2;
	public static final int PRESSURE_UNITS_ATM = 3;
	
	public static final int LANGUAGE_CODE_EN = 0;
	public static final int LANGUAGE_CODE_RU = 1;
	public static final int LANGUAGE_CODE_UK = 2;
	//-----------------------------------------------------------//
	
	/**
	 * Настройка для хранения версии приложения, с которой был последний запуск.
	 */
	private static final String KEY_PREV_LAUNCH_APP_VERSION = "com.privara.preferences.prev_launch_app_version";
	
	/**
	 * Нужно ли отправлять информацию о вышках сотовой связи.
	 */
	private static boolean isNeedSendCellInfo = true;
	
	// Настройка для включения текущих координат
	public final static String ENABLE_CURRENT_LOCATION = "com.privara.preferences.enable_current_location";
	
	// Настройка для запоминания состояния показывать Fullscreen или нет
	public final static String IS_SHOW_FULLSCREEN_BANNER = "com.privara.preferences.banner.is_show_fullscreen_banner";
	
	//---- Константы для определения формата---------------------------------//
	public static int DEFAULT_TEMPERATURE_UNITS;
	public static int DEFAULT_DISTANCE_UNITS;
	public static int DEFAULT_SPEED_UNITS;
	public static int DEFAULT_PRESSURE_UNITS;
	
	//-----------------------------------------------------------//
	
	// Текущие данные ///////////////////////////////////////////
	private static SharedPreferences mPreferences = null;
	private static Date mTimestamp = null;
	private static String mSkinPath = null;
	private static Hashtable<Integer, LocationWeatherInfo> mForecastData = null;
	private static ArrayList<SelectedLocation> mSelectedLocations = null;
	private static SelectedLocation mCurrentLocation = null;
	private static int mActiveLocationId = -1; 
	private static Hashtable<Integer, WidgetUpdateInfo> mWidgetData = null;
	private static LocationWeatherInfo mCurentLocationWeatherInfo;
	/**
	 *  Показывалось ли уже сообщение о неготовности получить
	 *  местоположение. Нужно чтобы не запрашивать повторно
	 *  после закрытия сообщения, пока пользователь не ответил.
	 */
	private static boolean mLocationMessageShown = false; 
	//----------------------------------------------
	
	
	/**
	 * Инициализирует настройки и значения единиц измерения по умолчанию.
	 * Если установлен Privara Pro, его версия преобразуется в число
	 * (5.9 -> 59, 113 -> 113), чтобы решить, отправлять ли информацию о вышках.
	 */
	public static void initialize(Context context){
		// Every other method reads mPreferences, so initialize must run before any of them.
		mPreferences = context.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		
		// The DEFAULT_* fields stay 0 until this runs. The unit getters copy these defaults into
		// storage the first time a unit is read.
		DEFAULT_DISTANCE_UNITS = context.getResources().getInteger(R.integer.default_distance_units);
		DEFAULT_PRESSURE_UNITS = context.getResources().getInteger(R.integer.default_pressure_units);
		DEFAULT_SPEED_UNITS = context.getResources().getInteger(R.integer.default_speed_units);
		DEFAULT_TEMPERATURE_UNITS = context.getResources().getInteger(R.integer.default_temperature_units);
		
		// This flag is cached in memory so the location message is not shown again before the user
		// answers it.
		mLocationMessageShown = mPreferences.getBoolean(LOC_MESSAGE_SHOWN_ID, false);
		
		// Версия установленного Privara Pro
		PackageInfo packageInfoPro = GMUtils.getPackageInfo("ru.privara.privara", context);
		if(packageInfoPro != null){
			String version = packageInfoPro.versionName;
			GMLog.send_i(LOG_TAG, "Privara Pro version = " + version );
			int versionInt = -1;
			try{
				// The version name is turned into an integer by dropping every dot, so "5.9" gives
				// 59 and "1.1.3" gives 113. The result is compared against 113, so cell tower info
				// is sent only for versions below that. If the name still does not parse, for
				// example "1.2-beta", the flag keeps its previous value, which is true by default.
				versionInt = Integer.parseInt(version.replace(".", ""));
				isNeedSendCellInfo = versionInt < 113;
				GMLog.send_i(LOG_TAG, "Отправляем информацию о вышках: " + isNeedSendCellInfo);
			}
			catch(NumberFormatException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * Данный метод вернет флаг, нужно ли отправлять информацию
	 * о вышках сотовой связи.
	 * @return true если нужно отправлять, false если нет.
	 */
	public static boolean needSendCellInfo(){
		return isNeedSendCellInfo;
	}
	
	/**
	 * Возвращает версию приложения, с которой последний раз был запуск.
	 * @return Версия.
	 */
	public static String getPrevLaunchAppVersion() {
		// This returns an empty string when no previous launch version was ever written.
		return mPreferences.getString(KEY_PREV_LAUNCH_APP_VERSION, "");
	}
	
	/**
	 * Записывает текущую версию.
	 * @param version Версия.
	 */
	public static void writePrevLaunchAppVersion(String version) {
		mPreferences.edit().putString(KEY_PREV_LAUNCH_APP_VERSION, version).apply();
	}
	
	/**
	 * Возвращает настройку - ожидаем ли мы соединение.
	 * @return true - если ждем, false - если нет
	 */
	public static boolean isWaitingForConnection(){
		return mPreferences.getBoolean(CONNECTION_WAIT_ID, false);
	}
	
	/**
	 * Устанавливает флаг ожидания соединения.
	 * @param set - true - если нужно влкючить, false - выключить
	 */
	public static void setWaitForConnection(boolean set){
		mPreferences.edit().putBoolean(CONNECTION_WAIT_ID, set).apply();
	}
	
	/**
	 * Проверяет был ли первый запуск или нет. Если этого флага не 
	 * существует - значит это первый запуск.
	 * @return true - если это был первый запуск, false - если не первый
	 */
	public static boolean isFirstLaunch(){
		// A missing key counts as a first launch. clearFirstLaunchFlag stores false, so this
		// becomes false from then on.
		return mPreferences.getBoolean(FIRST_LAUNCH_ID, true);
	}
	
	/**
	 * Очищает флаг первого запуска. 
	 */
	public static void clearFirstLaunchFlag(){
		mPreferences.edit().putBoolean(FIRST_LAUNCH_ID, false).apply();
	}
	
	/**
	 * Проверяется флаг, показывалось ли сообщение.
	 * @return true если сообщение показывалось или false если не показывалось
	 */
	public static boolean isLocationMessageShown(){
		return mLocationMessageShown;
	}
	
	/**
	 *  Показывалось ли уже сообщение о включении определения
	 *  местоположения. Вызываем после показа сообщения.
	 */
	public static void setLocationMessageShown(){
		mLocationMessageShown = true; 
		mPreferences.edit().putBoolean(LOC_MESSAGE_SHOWN_ID, mLocationMessageShown).apply();
	}
	
	/**
	 * Считывает информацию о текущем местоположении. 
	 */
	private static void readCurrentLocation(){
		// If the stored value cannot be decoded, the cache is left null, so the next
		// getCurrentLocation tries to read it again.
		String data = mPreferences.getString(CURRENT_LOCATION_ID, null);
		if (data != null){
			try {
				JSONObject obj = new JSONObject(data);
				mCurrentLocation = new SelectedLocation();
				mCurrentLocation.decode(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				mCurrentLocation = null;
			}
			catch (Exception e) {
				e.printStackTrace();
				mCurrentLocation = null;
			}
		}
	}
	
	/**
	 * Считывает информацию о прогнозе для текущей локации. 
	 */
	private static void readCurrentLocationWeatherInfo(){
		// The cache is cleared first, so a missing key or a bad value leaves it null rather than
		// holding stale data.
		mCurentLocationWeatherInfo = null;
		
		String data = mPreferences.getString(CURRENT_FORECAST_DATA, null);
		if (data != null){
			mCurentLocationWeatherInfo = new LocationWeatherInfo();
			try {
				mCurentLocationWeatherInfo.decode(new JSONObject(data));
			} catch (JSONException e) {
				mCurentLocationWeatherInfo = null;
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Возвращает информацию о текущем местоположении
	 * @return SelectedLocation
	 */
	public static SelectedLocation getCurrentLocation(){
		if (mCurrentLocation == null)
			readCurrentLocation();
		return mCurrentLocation;
	}
	
	/**
	 * Устанавливает новое значение текущего местоположения
	 * @param currentLocation SelectedLocation - новое значение текущего местоположения
	 */
	public static void setCurrentLocation(SelectedLocation currentLocation) {
		mCurrentLocation = currentLocation;
		writeCurrentLocation();
	}
	
	/**
	 * Записывает настройку для текущего местоположения
	 */
	private static void writeCurrentLocation(){
		try {
			mPreferences.edit().putString(CURRENT_LOCATION_ID, mCurrentLocation.encode().toString()).apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Записывает настройку - включен ли показ текущего местоположения.
	 * @param enable true - показываем, false - нет
	 */
	public static void setEnableCurrentLocation(boolean enable){
		mPreferences.edit().putBoolean(ENABLE_CURRENT_LOCATION, enable).apply();
	}
	
	/**
	 * Возвращает настройку - включен ли показ текущего местоположения.
	 * Проверяет, существует ли еще настройка для прогноза текущей локации.
	 * Если существует, получаем ее, записываем в данные прогнозов,
	 * удаляем ее и включаем показ. Иначе просто возвращаем настройку.
	 * @return настройка
	 */
	public static boolean isEnableCurrentLocation(){
		// This is a one-time migration. If the separate current-location forecast is still stored,
		// it is copied into the forecast table, unless that city id is already there. The stored
		// key is then removed and showing the current location is switched on. Every later call
		// falls through to the plain flag.
		if(mCurentLocationWeatherInfo == null){
			readCurrentLocationWeatherInfo(); 
		}
		
		if(mCurentLocationWeatherInfo != null){
			if(mForecastData == null){
				readForecastData();
			}
			// An existing entry for the same city wins over the migrated one, so newer data is not
			// overwritten.
			if(!mForecastData.containsKey(mCurentLocationWeatherInfo.getCityId())){
				updateForecastData(mCurentLocationWeatherInfo);
			}
			
			// The key is removed before the flag is set. This way the migration branch cannot run
			// again even if the cached field is reset.
			mPreferences.edit().remove(CURRENT_FORECAST_DATA).apply();
			mCurentLocationWeatherInfo = null;
			setEnableCurrentLocation(true);
			return true;
		}
		else{
			return mPreferences.getBoolean(ENABLE_CURRENT_LOCATION, false);
		}
	}
	
	/**
	 * Считывает информацию о выбранных местоположениях. 
	 */
	private static void readSelectedLocations(){
		// The list is always replaced by a fresh read. The callers invoke this only when the cache
		// is null, so in-memory changes are not lost.
		mSelectedLocations = new ArrayList<SelectedLocation>();
		
		String data = mPreferences.getString(SELECTED_LOCATIONS_ID, null);
		if (data != null){
			try {
				JSONArray array = new JSONArray(data);
				for (int i = 0; i < array.length(); i++){
					SelectedLocation location = new SelectedLocation();
					location.decode(array.getJSONObject(i));
					mSelectedLocations.add(location);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Возвращает информацию о выбранных местоположениях
	 * @return ArrayList<SelectedLocation>
	 */
	public static ArrayList<SelectedLocation> readSelectedLocationsArray(){
		if (mSelectedLocations == null)
			readSelectedLocations();
		// A copy of the list is returned, so callers can change it without touching the cache. The
		// SelectedLocation objects inside are shared, not copied.
		return new ArrayList<SelectedLocation>(mSelectedLocations);
	}
	
	/**
	 * Возвращает SelectedLocation по ее идентификатору
	 * @param locationId идентификатор местоположения
	 * @return SelectedLocation или null, если не найдена
	 */
	public static SelectedLocation getSelectedLocation(int locationId){
		if (mSelectedLocations == null)
			readSelectedLocations();
		// The first location with a matching id is returned. The list can hold duplicates only if
		// setSelectedLocations was given some.
		for (SelectedLocation selectedLocation : mSelectedLocations){
			if (selectedLocation.getLocationId() == locationId)
				return selectedLocation;
		}
		
		return null;
	}
	
	/**
	 * Устанавливает новое значение выбранных местоположений
	 * @param selectedLocations ArrayList<SelectedLocation> - новоые значения выбранных местоположений
	 */
	public static void setSelectedLocations(ArrayList<SelectedLocation> selectedLocations) {
		if (mSelectedLocations == null)
			readSelectedLocations();
		mSelectedLocations.clear();
		// The contents of the cached list are replaced, not the list object itself.
		mSelectedLocations.addAll(selectedLocations);
		writeSelectedLocations();
	}
	
	/**
	 * Проверяет, есть ли location в списке выбранных пользователем дополнительных
	 * локаций.
	 * @param location идентификатор локации
	 * @return true - если в списке, false - нет
	 */
	public static boolean isLocationInSelectedList(int location){
		if (mSelectedLocations == null)
			readSelectedLocations();
		
		for (SelectedLocation selectedLocation : mSelectedLocations){
			if (selectedLocation.getLocationId() == location)
				return true;
		}
		
		return false;
	}
	
	/**
	 * Обновляет выбранную локацию в списке выбранных локаций.
	 * Если это текущее местоположение, обновляется и оно.
	 * @param location локация
	 */
	public static void updateSelectedLocation(SelectedLocation location){
		if (mSelectedLocations == null)
			readSelectedLocations();
		
		// With an empty selected list the loop body never runs, so the current location is not
		// touched here either.
		for (int i=0; i < mSelectedLocations.size(); i++){
			// This check runs on every pass of the loop and can trigger the migration in
			// isEnableCurrentLocation. It matches the current location by id alone, separately
			// from the search in the selected list below.
			if (isEnableCurrentLocation())
				if (getCurrentLocation() != null && mCurrentLocation.getLocationId() == location.getLocationId()){
					// Текущее местоположение. Соответствующим образом обрабатываем.
					try {
						// The current location is overwritten by decoding the encoded new
						// location. This keeps the same mCurrentLocation object, so anyone holding
						// a reference to it sees the new values.
						mCurrentLocation.decode(location.encode());
					} catch (Exception e) {
						// TODO: в этой точке быть не может. Если что проверить настройки json и location
					}
					writeCurrentLocation();
				}
			if (mSelectedLocations.get(i).getLocationId() == location.getLocationId()){
				mSelectedLocations.set(i, location);
				break;
			}
		}
		
		writeSelectedLocations();
	}
	
	/**
	 * Добавляет в набор выбранных локаций еще одну локацию, заменяя
	 * при этом существующую локацию с тем же идентификатором, если она есть.
	 * @param location SelectedLocation - добавляемое местоположение
	 */
	public static void addSelectedLocation(SelectedLocation location){
		if (mSelectedLocations == null)
			readSelectedLocations();
		SelectedLocation existingLocation = null;
		for (SelectedLocation selectedLocation: mSelectedLocations)
			if (selectedLocation.getLocationId() == location.getLocationId()){
				existingLocation = selectedLocation;
				break;
			}
		// A location with the same id is removed before the new one is added. The replaced entry
		// therefore moves to the end of the list instead of keeping its position.
		if (existingLocation != null)
			mSelectedLocations.remove(existingLocation);
		mSelectedLocations.add(location);
		writeSelectedLocations();
	}
	
	public static void removeSelectedLocation(int id){
		if (mSelectedLocations == null)
			readSelectedLocations();
		
		// The loop must stop right after removing the item. Continuing a for-each over an
		// ArrayList that was just changed throws ConcurrentModificationException.
		for (SelectedLocation location : mSelectedLocations)
			if (location.getLocationId() == id){
				mSelectedLocations.remove(location);
				break;
			}
		// The list is written back even when the id was not found.
		writeSelectedLocations();
	}
	
	/**
	 * Записывает настройку для списка выбранных локаций.
	 */
	private static void writeSelectedLocations(){
		JSONArray array = new JSONArray();
		// A location that fails to encode is skipped, so it disappears from storage on the next
		// read.
		for (SelectedLocation location : mSelectedLocations)
			try {
				array.put(location.encode());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		mPreferences.edit().putString(SELECTED_LOCATIONS_ID, array.toString()).apply();
	}
	
	/**
	 * Считывает время данных по погоде, если это еще не было сделано.
	 * @return Date
	 */
	public static Date readTimestamp(){
		
		if (mTimestamp == null){
			// When no time is stored, the timestamp is 0 ms, which is 1970-01-01 UTC. This makes
			// missing data look older than any real data.
			long time = mPreferences.getLong(DATA_TIMESTAMP_ID, 0);
			mTimestamp = new Date(time);
		}
		
		return mTimestamp;
	}
	
	/**
	 * Записывает настройку для времени данных.
	 */
	public static void writeTimestamp(Date timestamp){
		mTimestamp = timestamp;
		mPreferences.edit().putLong(DATA_TIMESTAMP_ID, mTimestamp.getTime()).apply();
	}

	/**
	 * Считывает данные о текущей теме приложения
	 * @return String (skin path)
	 */
	public static String readSkinPath(){
		if (mSkinPath == null)
			mSkinPath = mPreferences.getString(SKIN_PATH_ID, "");
		return mSkinPath;
	}
	
	
	/**
	 * Возвращает информацию о прогнозе на погоду для всех локаций
	 * в виде ArrayList
	 * @return ArrayList<LocationWeatherInfo>
	 */
	public static ArrayList<LocationWeatherInfo> readForecastDataArray(){
		if (mForecastData == null)
			readForecastData();
		ArrayList<LocationWeatherInfo> result = new ArrayList<LocationWeatherInfo>();
		if (mForecastData != null)
			result.addAll(mForecastData.values());
		return result;
	}
	
	/**
	 * Считывает информацию о прогнозе на погоду для всех локаций
	 * @return Hashtable
	 */
	private static Hashtable<Integer, LocationWeatherInfo> readForecastData(){
		
		if (mForecastData != null)
			return mForecastData;
		
		// The table is created before parsing. Callers can therefore dereference mForecastData
		// after this call even when nothing is stored or the JSON is bad.
		mForecastData = new Hashtable<Integer, LocationWeatherInfo>();
		
		String data = mPreferences.getString(FORECAST_DATA_ID, null);
		if (data != null){
			try {
				JSONArray array = new JSONArray(data);

				// If decoding fails partway through, the entries read before the failure stay in
				// the table and the rest are lost. The entries are keyed by city id, so a
				// duplicate id keeps the last one.
				for (int i = 0; i < array.length(); i++){
					LocationWeatherInfo info = new LocationWeatherInfo();
					info.decode(array.getJSONObject(i));
					mForecastData.put(info.getCityId(),info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return mForecastData;
	}
	
	/**
	 * Возвращает данные о текущей погоде в указанной локации и null
	 * если таких данных нет.
	 * @param locationId int - идентификатор локации
	 * @return LocationWeatherInfo
	 */
	public static LocationWeatherInfo readForecastDataForLocation(int locationId){
		if (mForecastData == null)
			readForecastData();
		return mForecastData.get(locationId);
		
	}
	
	/**
	 * Обновляет информацию о прогнозе для локации, указанной в переданном объекте.
	 * Если до этого еще не было информации о погоде для этой локации - она будет добавлена
	 * @param info информация о погоде на локации
	 */
	public static void updateForecastData(LocationWeatherInfo info){
		if (mForecastData == null)
			readForecastData();
		
		mForecastData.put(info.getCityId(), info);
		
		writeForecastData();
	}
	
	public static void updateForecastData(ArrayList<LocationWeatherInfo> dataUpdate){
		if (mForecastData == null)
			readForecastData();
		for (LocationWeatherInfo location : dataUpdate)
			mForecastData.put(location.getCityId(), location);
		
		// The list version saves on a background thread, while the single-item version saves on
		// the caller's thread. The in-memory table is already updated before the thread starts.
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				writeForecastData();
				
			}
		});
		
		thread.start();
	}
	
	/**
	 * Обновляет поля в выбранных локациях данными, полученными с сервера.
	 * Если в выбранных локациях нет данной локации - ничего не происходит
	 * @param locationInfo ArrayList<LocationInfo>
	 */
	public static void updateSelectedLocationInfo(ArrayList<LocationInfo> locationInfo){
		if (mSelectedLocations == null)
			readSelectedLocations();
		for(LocationInfo info : locationInfo)
			for (SelectedLocation location : mSelectedLocations)
				if (info.getCityId() == location.getLocationId()){
					location.setLocationName(info.getCityName());
					// An empty or null region falls back to the country name.
					if (info.getRegion() != null && info.getRegion().length() > 0)
						location.setRegion(info.getRegion());
					else 
						location.setRegion(info.getCountry());
					break;
				}
		
		writeSelectedLocations();
	}
	
	public static void updateCurrentLocationInfo(Context context, LocationInfo info){
		// If no current location was cached or stored, a new one is created. Its fields are set
		// entirely from info, and the fixed display name comes from resources.
		if (mCurrentLocation == null){
			mCurrentLocation = new SelectedLocation();
		}
		
		mCurrentLocation.setLocationId(info.getCityId());
		mCurrentLocation.setLocationName(info.getCityName());
		mCurrentLocation.setLatitude(info.getLatitude());
		mCurrentLocation.setLongitude(info.getLongitude());
		
		if (info.getRegion() != null && info.getRegion().length() > 0)
			mCurrentLocation.setRegion(info.getRegion());
		else 
			mCurrentLocation.setRegion(info.getCountry());
		mCurrentLocation.setLocationNameUser(context.getResources().getString(R.string.current_position_name));
		
		writeCurrentLocation();
	}
	
	/**
	 * Удаляет данные для указанной локации из настроек
	 * @param id идентификатор локации, информация о которой удаляется
	 */
	public static void removeDataFromForecast(int id){
		if (mForecastData == null)
			readForecastData();
		
		if (mForecastData.remove(id) != null)
			writeForecastData();
	}
	
	private static void writeForecastData(){
		// Writes lock on the table because updateForecastData(ArrayList) calls this from a
		// separate thread.
		synchronized (mForecastData) {
			Collection<LocationWeatherInfo> data =mForecastData.values(); 
			JSONArray array = new JSONArray();
			// проходим в списке и записыаем в настройки
			for (LocationWeatherInfo location :data)
				try {
					array.put(location.encode());
				} catch (JSONException e) {
					e.printStackTrace();
					// If any entry fails to encode, nothing is written and the previously stored
					// array is kept. A single bad entry therefore blocks saving all the others.
					return;
				}
			mPreferences.edit().putString(FORECAST_DATA_ID, array.toString()).apply();
		}
	}
	
	/**
	 * Возвращает текущую активную локацию, т.е. локацию, на чьем прогнозе
	 * нужно сфокусировать внимание при загрузке прогноза обновленного. 
	 * @return идентификатор текущей активной локации
	 */
	public static int readActiveLocationId(){
		// -1 is the "not read yet" marker. If the stored value is also -1 or missing, the value is
		// read from preferences again on every call.
		if (mActiveLocationId != -1)
			return mActiveLocationId;
		mActiveLocationId = mPreferences.getInt(ACTIVE_LOCATION_ID, -1);
		return mActiveLocationId;
	}
	
	/**
	 * Записывает активную локацию
	 * @param locationId идентификатор выбранной локации
	 */
	public static void writeActiveLocationId(int locationId){
		mActiveLocationId = locationId;
		mPreferences.edit().putInt(ACTIVE_LOCATION_ID, mActiveLocationId).apply();
	}
	
	/**
	 * Переписывает данные о конкретном виджете новыми данными
	 * @param info WidgetUpdateInfo
	 */
	public static void updateWidgetData(WidgetUpdateInfo info){
		if (mWidgetData == null)
			readWidgetData();
		mWidgetData.put(info.getWidgetId(), info);
		writeWidgetData();
	}
	
	/**
	 * Переписывает данные о наборе виджетов новыми данными
	 * @param info ArrayList<WidgetUpdateInfo>
	 */
	public static void updateWidgetData(ArrayList<WidgetUpdateInfo> info){
		if (mWidgetData == null)
			readWidgetData();
		for (WidgetUpdateInfo widgetInfo : info)
			mWidgetData.put(widgetInfo.getWidgetId(), widgetInfo);
		writeWidgetData();
	}
	
	/**
	 * 	Удаление данных о виджете по его идентификатору 
	 * @param id идентификатор удаляемого виджета
	 */
	public static void removeWidgetData(int id){
		if (mWidgetData == null)
			readWidgetData();
		if (mWidgetData.remove(id) != null)
			writeWidgetData();
	}
	
	public static WidgetUpdateInfo readWidgetData(int id){
		if (mWidgetData == null)
			readWidgetData();
		return mWidgetData.get(id);
	}
	
	public static ArrayList<WidgetUpdateInfo> readWidgetDataArray(){
		if (mWidgetData == null)
			readWidgetData();
		ArrayList<WidgetUpdateInfo> res = new ArrayList<WidgetUpdateInfo>();
		if (mWidgetData != null)
			res.addAll(mWidgetData.values());
		return res;
	}
	
	public static ArrayList<Integer> getWidgetIDs(){
		if(mWidgetData == null){
			readWidgetData();
		}
		return new ArrayList<Integer>(mWidgetData.keySet());
	}
	
	/**
	 * Проверяет, есть ли виджет с таким идентификатором
	 * @param id идентификатор проверяемого виджета
	 * @return true - если виджет найден, false - если нет
	 */
	public static boolean isWidgetInList(int id){
		if (mWidgetData == null)
			readWidgetData();
		return mWidgetData.containsKey(id);
	}
	
	private static void readWidgetData(){
		// The widget table is always replaced by a fresh read, so it must be called only while
		// mWidgetData is null or unsaved changes are lost.
		mWidgetData = new Hashtable<Integer, WidgetUpdateInfo>();
		String data = mPreferences.getString(WIDGET_DATA_ID, null);
		if (data != null){
			try {
				JSONArray array = new JSONArray(data);
				
				// This works the same way as the forecast table: entries are keyed by widget id,
				// later duplicates win, and a decode error keeps the entries already read.
				for (int i = 0; i < array.length(); i++){
					WidgetUpdateInfo info = new WidgetUpdateInfo();
					info.decode(array.getJSONObject(i));
					mWidgetData.put(info.getWidgetId(), info);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	private static void writeWidgetData(){
		Collection<WidgetUpdateInfo> data = mWidgetData.values();
		JSONArray array = new JSONArray();
		for (WidgetUpdateInfo info : data)
			try {
				array.put(info.encode());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		mPreferences.edit().putString(WIDGET_DATA_ID, array.toString()).apply();
	}
	
	/**
	 * Загрузка конфигурации приложения для текущего языка пользователя
	 */
	public static void loadLanguage(){
		String language = mPreferences.getString(LANGUAGE_CODE_ID, null);
		
		// On the first run the system language is used, but only "ru" and "uk" are kept; anything
		// else becomes "en". The choice is saved, so later changes to the system language no
		// longer apply.
		if (language == null){
			Locale locale = Locale.getDefault();
			language = locale.getLanguage();
			
			if(!language.equals("ru") && !language.equals("uk"))
				language = "en";
			
			mPreferences.edit().putString(LANGUAGE_CODE_ID, language).apply();
		}
		// Locale.setDefault changes the default locale for the whole process, not just this app's
		// resources.
		setLocale(language);
	}
	
	/**
	 * Устанавливает контекст локализации текущего пользователя
	 * @param context Context
	 */
	public static void setContextLanguage(Context context){
		// loadLanguage must run first because the next line reads the default Locale that it sets.
		loadLanguage();
		
		Locale locale = Locale.getDefault();
		Configuration config = context.getResources().getConfiguration();
		// The Configuration object returned by Resources is edited in place and then applied
		// through updateConfiguration.
		config.locale = locale;
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
	}
	/**
	 * Устанавливает локаль по умолчанию для приложения
	 * @param language locale.getLanguage() - формат локали для записи
	 */
	private static void setLocale(String language){
		Locale locale = new Locale(language);
		Locale.setDefault(locale);
	}
	
	/**
	 * Возвращает Locale согласно выбранному в настройках языку.
	 * @return Locale
	 */
	public static Locale getApplicationLocale(){
		String language = getLanguage();
		return new Locale(language);
	}
	
	/**
	 * Возвращает текущий языковой код пользователя
	 * @return int
	 */
	public static int getLanguageCode(){
		String language = getLanguage();
		
		// Any stored value other than "ru" or "uk" maps to English.
		if (language.equals("ru"))
			return LANGUAGE_CODE_RU;
		else if (language.equals("uk"))
			return LANGUAGE_CODE_UK;
		else
			return LANGUAGE_CODE_EN;
	}
	
	/**
	 * Устанавливает языковой код для приложения
	 * @param languageCode int
	 */
	public static void setLanguage(int languageCode){
		String newLanguage = null;
		switch (languageCode) {
		case LANGUAGE_CODE_EN:
			newLanguage = "en";
			break;
		case LANGUAGE_CODE_RU:
			newLanguage = "ru";
			break;
		case LANGUAGE_CODE_UK:
			newLanguage = "uk";
			break;
		}
		
		// An unknown code leaves the stored language unchanged. loadLanguage still runs and
		// re-applies the current one.
		if (newLanguage != null)
			mPreferences.edit().putString(LANGUAGE_CODE_ID, newLanguage).apply();
		
		loadLanguage();
	}
	
	/**
	 * Возвращает языковой код для формирования URL запросов
	 */
	public static String getLanguageForURL(){
		// Only Ukrainian differs here. URLs use "ua" while the stored locale code is "uk"; "ru"
		// and "en" pass through unchanged.
		if (getLanguageCode() != LANGUAGE_CODE_UK)
			return getLanguage();
		else
			return "ua";
	}
	
	/**
	 * Возвращает текущий языковой код Locale
	 */
	public static String getLanguage(){
		// This defaults to "en" only when loadLanguage has not yet stored a code.
		return mPreferences.getString(LANGUAGE_CODE_ID, "en");
	}
	
	/**
	 * Возвращает текущую единицу измерения температуры.
	 */
	public static int getTemperatureUnits(){
		// -1 marks a unit that was never set. The current default is returned and also saved, so a
		// later change of the resource default does not affect users who already have a stored
		// value.
		int result = mPreferences.getInt(TEMPERATURE_UNITS_ID, -1);
		if (result == -1){
			result = DEFAULT_TEMPERATURE_UNITS;
			setTemperatureUnits(result);
		}
		return result;
	}
	
	/**
	 * Записывает текущую единицу измерения температуры
	 */
	public static void setTemperatureUnits(int units){
		mPreferences.edit().putInt(TEMPERATURE_UNITS_ID, units).apply();
	}
	
	/**
	 * Возвращает название единицы измерения температуры
	 */
	public static String getTemperatureUnitsString(Context context){
		String[] units = context.getResources().getStringArray(R.array.temperature_units);
		// The stored value is used directly as an index into the string array. The order of the
		// TEMPERATURE_UNITS_* constants must match the order of R.array.temperature_units.
		return units[getTemperatureUnits()];
	}

	/**
	 * Возвращает единицу измерения расстояния
	 */
	public static int getDistanceUnits(){
		int result = mPreferences.getInt(DISTANCE_UNITS_ID, -1);
		if (result == -1){
			result = DEFAULT_DISTANCE_UNITS;
			setDistanceUnits(result);
		}
		return result;
	}
	
	/**
	 * Записывает единицы измерения расстояния
	 */
	public static void setDistanceUnits(int units){
		mPreferences.edit().putInt(DISTANCE_UNITS_ID, units).apply();
	}
	
	/**
	 * Возвращет единицу измерения скорости ветра 
	 */
	public static int getSpeedUnits(){
		int result = mPreferences.getInt(SPEED_UNITS_ID, -1);
		if (result == -1){
			result = DEFAULT_SPEED_UNITS;
			setSpeedUnits(result);
		}
		return result;
	}
	
	/**
	 * Устанавливает текущую единицу измерения скорости ветра
	 */
	public static void setSpeedUnits(int units){
		mPreferences.edit().putInt(SPEED_UNITS_ID, units).apply();
	}
	
	/**
	 * Возвращает название единицы измерения скорости ветра.
	 */
	public static String getSpeedUnitsString(Context context){
		String[] units = context.getResources().getStringArray(R.array.speed_units);
		// The stored value is used as an index. SPEED_UNITS_* runs from 0 to 3 and must follow the
		// order of R.array.speed_units.
		return units[getSpeedUnits()];
	}
	
	/**
	 * Возвращает текущую единицу измерения атмосферного давления
	 */
	public static int getPressureUnits(){
		int result = mPreferences.getInt(PRESSURE_UNITS_ID, -1);
		if (result == -1){
			result = DEFAULT_PRESSURE_UNITS;
			setPressureUnits(result);
		}
		return result;
	}
	
	/**
	 * Устанавливает текущую единицу измерения атмосферного давления
	 * @param units
	 */
	public static void setPressureUnits(int units){
		mPreferences.edit().putInt(PRESSURE_UNITS_ID, units).apply();
	}
	
	/**
	 * Возвращает название единицы измерения атмосферного давления.
	 */
	public static String getPressureUnitsString(Context context){
		String[] units = context.getResources().getStringArray(R.array.pressure_units);
		// The stored value is used as an index. PRESSURE_UNITS_* runs from 0 to 3 and must follow
		// the order of R.array.pressure_units.
		return units[getPressureUnits()];
	}

	public static void setIsShowFullscreenBanner(boolean enable) {
		mPreferences.edit().putBoolean(IS_SHOW_FULLSCREEN_BANNER, enable).apply();
	}
	
	public static boolean isShowFullScreenBanner(){
		// The banner is off unless it has been explicitly enabled.
		return mPreferences.getBoolean(IS_SHOW_FULLSCREEN_BANNER, false);
	}
}
