/*
 * Static client for an XML weather and location service; initialize must run first to load the
 * device ID, the SharedPreferences holding the registration hash and the HTTP user agent. Public
 * lookups build URLs with a <HASH> placeholder and pass them to sendRequest, which fills in the
 * hash and language, fetches the body through HttpManager and parses it once to read the server's
 * error code. Only on code 0 is the body parsed again with the caller's handler. Code 6 clears the
 * hash, re-registers and retries once, counted in shared static state, while code 1 clears the
 * hash and fails.
 */
package com.rennevo.privara.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;

import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.util.DeviceUID;
import com.rennevo.privara.utils.FileLogger;
import com.rennevo.privara.util.HttpManager;
import com.rennevo.privara.xml.PrivaraXmlHandler;
import com.rennevo.privara.xml.HashResponse;
import com.rennevo.privara.xml.HashResponseXmlHandler;
import com.rennevo.privara.xml.LocationInfoResponse;
import com.rennevo.privara.xml.LocationResponseXmlHandler;
import com.rennevo.privara.xml.ResponseXmlHandler;
import com.rennevo.privara.xml.ServiceResponseMessage;
import com.rennevo.privara.xml.WeatherInfoResponse;
import com.rennevo.privara.xml.WeatherInfoResponseXmlHandler;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import ru.privara.gmlog.GMLog;

public class PrivaraServer {

	//технические переменные для связи с серваером
	private static final String LOG_TAG = "PrivaraServer";
	/**
	 * Counts consecutive bad-hash retries in sendRequest; most lookups and error paths reset it to
	 * 0 so re-registration is tried once per run of failures.
	 */
	private static int mRequestCounter = 0;
	
	// постояннные переменные
	private static final String SERVICE_URL = "http://inform.weather-service.example/inform-service/";
	/**
	 * The device ID is appended right after id=, so the parameters sendRequest adds with & join
	 * this same query.
	 */
	private static final String REGISTER_URL = SERVICE_URL + "register" + "?id=";
	private static boolean loggingEnabled = false;
	
	// внутренние переменные, технические 
	private static String APP_UID = null; // идентификатор запроса
	private static String mHash = null; // идентификатор приложения в системе погодного сервера
	/**
	 * Holds the last hash dropped by clearHash, exposed through getBadHash; registering a new hash
	 * does not reset it.
	 */
	private static String mBadHash = null;
	private static SharedPreferences mServerPrefs=null; // для возможности хранения параметров сервера
	private static String mLanguageCode = "en";

	private static String PREFS_ID = "com.privara.server.prefereces"; // параметр для хранения настроечных данных в SharedPreferences
	private static String PREFS_HASH_ID = "com.privara.server.prefereces.hash"; // параметр для хранения данных HASH в SharedPreferences

    /**
     *  Инициализация сервера
     */
	public static boolean initialize(Context ctx, String app_useragent) 
	{
		// Without a device ID initialization stops here and mServerPrefs stays unset, so none of
		// the hash methods may be called afterwards.
		APP_UID = DeviceUID.getUID(ctx);
		if (APP_UID == null) return false;
		GMLog.send_d(LOG_TAG, "APP_UID = " + APP_UID);		
		mServerPrefs = ctx.getSharedPreferences(PREFS_ID, Context.MODE_PRIVATE);
		// A hash saved by an earlier registration is reloaded, so a registered install skips
		// registerApp until the server rejects that hash.
		mHash = getStoredHash();
		HttpManager.initializeUserAgent(app_useragent);
		mRequestCounter = 0;
		return true;
	}	
	
	/**
	 * Проверить включено ли логирование 
	 */
	public static boolean isLoggingEnabled()
	{
		return loggingEnabled;
	}
	
	/**
	 * Включить логирование запросов
	 */
	public static void enableLog(String logPath, String logName)
	{
		loggingEnabled = true;
		FileLogger.initialize(logName, logPath);
	}
	
	/**
	 * Выключить логирование запросов
	 */
	public static void disableLog()
	{
		loggingEnabled = false;
	}
	
	/**
	 * Устанавливает локализацию для приложения
	 */
	public static void setLanguageCode(String code)
	{
		mLanguageCode = code;
	}

	/**
	 * Получить сохраненную строку-идентификатор приложения из настроек Shared Preferences
	 */
	private static String getStoredHash()
	{
		return mServerPrefs.getString(PREFS_HASH_ID, null);
	}

	public static String getBadHash()
    {
        return mBadHash;
    }

	/**
	 * Записать строку-идентификатор приложения в настройки Shared Preferences
	 */
	private static boolean saveHash(String hash)
	{
		// commit writes synchronously and returns whether the write succeeded; registerApp ignores
		// that result.
		return mServerPrefs.edit().putString(PREFS_HASH_ID, hash).commit();
	}

	/**
	 * Очистить сохраненную строку-идентификатор приложения из настроек Shared Preferences
	 */
	private static boolean clearHash()
	{
	    // The current hash is kept in mBadHash before being dropped; if no hash is held, mBadHash
	    // keeps its earlier value. The stored preference is removed either way.
	    if(mHash!=null){
	        mBadHash = mHash;
            mHash=null;
        }
		return mServerPrefs.edit().remove(PREFS_HASH_ID).commit();
	}

	/**
	 * Проверить наличие идентификатора HASH, выданного погодным сервером при регистрации
	 */
	public static boolean isHashPresent()
	{
		if (mHash != null)
			return true;
		return false;
	}
	
	/**
	 * Зарегистрировать приложение на сервере
	 */
	public static void registerApp() throws PrivaraError
	{
		// Registration runs anonymously with nocache=1 and its URL has no <HASH> placeholder, so
		// it works before any hash exists; if sendRequest throws, mHash is left as it was.
		HashResponse response = (HashResponse)sendRequest(REGISTER_URL+APP_UID, new HashResponseXmlHandler(), true);
		mHash = response.getHash();
		saveHash(mHash);
	}
			
	/**
	 * Получить погоду по локации cityId
	 */	
	public static LocationWeatherInfo getSingleLocationWeather(int cityId) throws PrivaraError
	{
		// Non-positive IDs return null without contacting the server.
		if (cityId > 0)
		{
			WeatherInfoResponse response = (WeatherInfoResponse)sendRequest(
							SERVICE_URL+"<HASH>/forecast/?"+ "city=" + String.valueOf(cityId), 
							new WeatherInfoResponseXmlHandler());
			mRequestCounter = 0;
			// Only the first city of the response is returned; a missing or empty list gives null.
			if ((response.getCitiesData() == null) || (response.getCitiesData().size() == 0))
				return null;
			else
				return response.getCitiesData().get(0);
		}
		return null;
	}

	/**
	 * Получить описание локации по массиву ID 
	 */	
	public static ArrayList<LocationInfo> getLocationsInfo(int[] cityIds) throws PrivaraError
	{		
		StringBuilder idvalues = new StringBuilder();
		// IDs are joined with commas: {12, 34} builds "12,34," and the trailing comma is removed
		// below.
		for (int id:cityIds) {
			idvalues.append(id+",");
		}
		// cityIds must be non-empty: with no IDs the builder is empty and deleteCharAt(-1) throws
		// StringIndexOutOfBoundsException.
		idvalues.deleteCharAt(idvalues.length()-1);
		LocationInfoResponse response = (LocationInfoResponse)sendRequest(
						SERVICE_URL+"<HASH>/cities/?"+ "id=" + idvalues.toString(), 
						new LocationResponseXmlHandler());
		return response.getLocationInfo();
	}	
	
	/**
	 * Получить описание локации по ID 
	 */
	public static LocationInfo getLocationInfo(int cityId) throws PrivaraError
	{
		int[] cities = new int[]{cityId};
		ArrayList<LocationInfo> loinfos = getLocationsInfo(cities);
		if (loinfos != null && loinfos.size() > 0) {
			return loinfos.get(0);
		} else {
			return null;
		}
	}	
	
	/**
	 * Найти канидатов в локации по имени
	 * Key: ключ поиска
	 */
	public static ArrayList<LocationInfo> findLocations(String keyWord) throws PrivaraError
	{
		LocationInfoResponse response = (LocationInfoResponse)sendRequest(
						SERVICE_URL + "<HASH>/cities/?" + "startsWith=" + Uri.encode(keyWord) + "&search_all=1", 
						new LocationResponseXmlHandler());
		mRequestCounter = 0; 
		return response.getLocations();
	}
	
	/**
	 * Найти канидатов в локации по координатам
	 * Location: координаты поиска
	 */
	public static ArrayList<LocationInfo> findLocations(Location location) throws PrivaraError
	{
		// Округление до 4го знака, в таком виде цифры отправляем на сервер в запросе

        double round = Math.round(location.getLatitude() * 10000);
        // Four-decimal rounding: latitude 55.755826 times 10000 is 557558.26, Math.round gives
        // 557558, and dividing gives 55.7558.
        double lat = round / 10000;

        round = Math.round(location.getLongitude() * 10000);
        double lon = round / 10000;

        String urlQuery = SERVICE_URL +"<HASH>/cities/?"
                + "lat=" + String.valueOf(lat)
                + "&lng=" + String.valueOf(lon);
		LocationInfoResponse response = (LocationInfoResponse)sendRequest(urlQuery, new LocationResponseXmlHandler());
		mRequestCounter = 0;
		return response.getLocations();
	}
	
	/**
	 * Найти канидатов в локации по IP адресу
	 */
	public static ArrayList<LocationInfo> findLocations() throws PrivaraError
	{			
		LocationInfoResponse response = (LocationInfoResponse)sendRequest(
                SERVICE_URL+"<HASH>/cities/?" + "mode=ip", 
				new LocationResponseXmlHandler(), true);
		mRequestCounter = 0;
		return response.getLocations();
	}

	/**
	 * Найти канидатов в локации по IP адресу, не больше count
	 */
	public static ArrayList<LocationInfo> findLocationInSize(int count) throws PrivaraError
	{
		LocationInfoResponse response = (LocationInfoResponse)sendRequest(
				SERVICE_URL+"<HASH>/cities/?" + "mode=ip" + "&count=" + String.valueOf(count), 
				new LocationResponseXmlHandler(), true);
		mRequestCounter = 0;
		return response.getLocations();
	}

	public static ArrayList<LocationInfo> findLocationInSize(int count, Location location) throws PrivaraError
	{
		// A null location returns null without sending a request.
		if (location == null)
			return null;
        // Same four-decimal rounding of both coordinates as in findLocations(Location).
        double round = Math.round(location.getLatitude() * 10000);
        double lat = round / 10000;

        round = Math.round(location.getLongitude() * 10000);
        double lon = round / 10000;

        String urlQuery = SERVICE_URL +"<HASH>/cities/?"
                + "lat=" + String.valueOf(lat)
                + "&lng=" + String.valueOf(lon)
                + "&count=" + String.valueOf(count);

        LocationInfoResponse response = (LocationInfoResponse)sendRequest(urlQuery, new LocationResponseXmlHandler());
        mRequestCounter = 0;
        return response.getLocations();
	}

	/**
	 * Послать запрос на сервер и парсить ответ.
	 * Обобщенный метод для обработки запросов
	 * Все получаемые данные оформлены в XML формате
	 * 
	 * @param url: адрес ресурса
	 */
	private static ServiceResponseMessage sendRequest(String url, PrivaraXmlHandler xmlHandler) throws PrivaraError  
	{
		return sendRequest(url, xmlHandler, false);
	}	
	
	private static ServiceResponseMessage sendRequest(String url, PrivaraXmlHandler xmlHandler, boolean isAnonimus) throws PrivaraError 
	{
		// Without a hash the <HASH> placeholder stays in the URL as literal text.
		String sUrl = url;
		if ((mHash != null))
			sUrl = sUrl.replace("<HASH>",mHash);
        
		// lang is always appended with &, so every caller URL must already contain a ?; for
		// example cities/?mode=ip becomes cities/?mode=ip&lang=en&nocache=1 when anonymous.
		sUrl = sUrl + "&lang=" + mLanguageCode;

		if (isAnonimus)
			sUrl = sUrl + "&nocache=1";
		GMLog.send_i(LOG_TAG, sUrl);
		ServiceResponseMessage serverResponse = null;
		HttpGet request = new HttpGet(sUrl);
		request.addHeader("Accept-Encoding","gzip");

		String strbuffer = "";
		try {
			strbuffer = HttpManager.sendRequest(request);
		} catch (IOException e) {
			e.printStackTrace();
			// Any I/O failure becomes PRIVARA_NO_CONNECTION_ERROR; the original exception is only
			// printed.
			throw new PrivaraError(PrivaraError.PRIVARA_NO_CONNECTION_ERROR);
		}

		// The first pass uses the generic handler only to read the error message; the caller's
		// handler is applied to the same text only when the code is 0.
		serverResponse = parseResponse(strbuffer, new ResponseXmlHandler());
		// The switch branches on the code that PrivaraError derives from the server's error
		// message.
		PrivaraError serverError = new PrivaraError(serverResponse.getErrorMessage());
		switch(serverError.getErrorCode())
		{
			// Code 1 drops the hash and rethrows, so later lookups run without a hash until
			// registerApp succeeds.
			case 1:
                GMLog.send_d(LOG_TAG, "sendRequest - BAD_SERIAL");
                clearHash();
                mRequestCounter = 0;
                throw serverError;
			case 6:
				GMLog.send_d(LOG_TAG, "sendRequest - BAD_HASH ("+mRequestCounter+")");
                // Trace: the first code 6 raises the counter to 1, so the hash is replaced and the
                // request retried. If the retry or the registration also gets 6, the counter
                // reaches 2 and the error is thrown after a reset.
                mRequestCounter++;
                if(mRequestCounter < 2) {
                    clearHash();
                    registerApp();
                    // The original url, still holding <HASH>, is passed so the new hash is
                    // substituted on the retry.
                    return sendRequest(url, xmlHandler, isAnonimus);
                } else {
                    GMLog.send_d(LOG_TAG, "sendRequest - BAD_SERIAL");
                    clearHash();
                    mRequestCounter = 0;
                    throw serverError;
                }
			case 0:
				GMLog.send_d(LOG_TAG, "sendRequest - OK");
				// The body is parsed a second time, now with the caller's handler, to build the
				// typed response.
				serverResponse = parseResponse(strbuffer, xmlHandler);
			    break;
			default:
                // Any other nonzero code resets the counter and is thrown unchanged.
                mRequestCounter = 0;
				throw serverError;
		}

		return serverResponse;
	}
	
	private static ServiceResponseMessage parseResponse(String strBuffer, PrivaraXmlHandler xmlHandler) throws PrivaraError
	{		
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// не загружать внешние сущности из ответа сервера
		try {
			// External general and parameter entities are disabled so parsing does not load
			// outside resources named in the response; parsers that reject these features keep
			// their defaults, as the exception is ignored.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception ignored) {
		}
	    try 
	    {
	    	SAXParser parser = factory.newSAXParser();
			InputSource is = new InputSource(new StringReader(strBuffer));	    	
	    	parser.parse(is, xmlHandler);
	    }
		catch (ParserConfigurationException e)
		{
			e.printStackTrace();
			// Every parsing failure, malformed XML included, maps to the same no-connection code,
			// so callers cannot tell a bad body from a network failure.
			throw new PrivaraError(PrivaraError.PRIVARA_NO_CONNECTION_ERROR);
		} 
	    catch (SAXException e) 
	    {
			e.printStackTrace();
			throw new PrivaraError(PrivaraError.PRIVARA_NO_CONNECTION_ERROR);
		} 
	    catch (IOException e) 
	    {
			e.printStackTrace();
			throw new PrivaraError(PrivaraError.PRIVARA_NO_CONNECTION_ERROR);
		} 
	    catch (ParseException e) 
	    {
			e.printStackTrace();
			throw new PrivaraError(PrivaraError.PRIVARA_NO_CONNECTION_ERROR);
		}
		// The handler fills in its result while parsing; getResponse returns it once parse has
		// finished.
		return xmlHandler.getResponse();
	}
}
