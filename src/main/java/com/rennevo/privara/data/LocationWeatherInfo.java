package com.rennevo.privara.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.privara.gmlog.GMLog;

/**
 * Содержит погоду в определенной локации.
 * Набор полей полученый от сервиса PrivaRa.
 */
public class LocationWeatherInfo {
	
    private final String LOG_TAG = "LocationWeatherInfo";

	// Идентификатор локации в БД PrivaRa.
	private int mCityId;
	
	// Название локации.
	private String mCityName;
	
	// Время определения погоды.
	private Calendar mUpdateTime;
	
	// Актуальная погода.
	private WeatherInfo mActualWeather;

	// Прогноз погоды.
	private ArrayList<WeatherInfo> mForecast;

	// Данные по восходам/закатам.
	private ArrayList<SunInfo> mSunInfoData;
	
	public final static String LOCATIONWEATHERINFO_UPDATE_TIME = "update_time";
	public final static String LOCATIONWEATHERINFO_CITYNAME = "city_name";
	public final static String LOCATIONWEATHERINFO_CITYID = "city_id";
	public final static String LOCATIONWEATHERINFO_ACTUALWEATHER = "actual_weather";
	public final static String LOCATIONWEATHERINFO_FORECAST = "forecast";
	public final static String LOCATIONWEATHERINFO_SUNINFO = "suninfo";

	public LocationWeatherInfo()
	{
		mForecast = new ArrayList<WeatherInfo>();
		mSunInfoData = new ArrayList<SunInfo>();
		mUpdateTime = Calendar.getInstance();
    	mUpdateTime.setTimeInMillis(0);
	}
	
	/**
	 * Возвращает идентификатор локации в БД PrivaRa.
	 * @return Идентификатор локации в БД PrivaRa.
	 */
	public int getCityId() {
		return mCityId;
	}

	/**
	 * Устанавливает идентификатор локации в БД PrivaRa.
	 * @param cityId Идентификатор локации в БД PrivaRa.
	 */
	public void setCityId(int cityId) {
		this.mCityId = cityId;
	}

	/**
	 * Возвращает назаание локации.
	 * @return Назаание локации.
	 */
	public String getCityName() {
		return mCityName;
	}

	/**
	 * Устанавливает назаание локации.
	 * @param cityName Назаание локации.
	 */
	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	/**
	 * Возвращает время обновления данных.
	 * @return Время обновления данных.
	 */
	public Calendar getUpdateTime() {
		return mUpdateTime;
	}

	/**
	 * Устанавливает время обновления данных.
	 * @param updateTime Время обновления данных.
	 */
	public void setUpdateTime(Calendar updateTime) {
		this.mUpdateTime = updateTime;
	}

	/**
	 * Возвращает смещение часового пояса для локации.
	 * @return Смещение часового пояса для локации.
	 */
	public long getTimeZoneOffset()
	{
		// Offset is taken from the first sun record in minutes and turned into milliseconds, e.g.
		// 180 gives 10800000; with no sun data it is 0.
		if(mSunInfoData!=null && mSunInfoData.size()!=0)
			return mSunInfoData.get(0).getTimezoneOffset()*60L*1000L;
		else
			return 0;
	}
	
	/**
	 * Возвращает локальное время в локации.
	 * Для расчётов используется смещение часового пояса, установленное сервером.
	 * @return Локальное время в локации.
	 */
	public Date getLocationTime()
	{
		// Current UTC time shifted by the server offset, so the fields of the resulting Date read
		// as location local time.
		Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		calendar.add(Calendar.MILLISECOND,(int)getTimeZoneOffset());

		return calendar.getTime();
	}
	
	/**
	 * Returns the actual weather for -2, the forecast entry for 0 or more, and null when no entry
	 * can be chosen.
	 */
	public WeatherInfo getCurrentWeather()
	{
		int index = getActualWeatherIndex();
		if (index == -2)// actual
		{
			return mActualWeather;
		}
		else if (index>=0) // forecast
		{
			return mForecast.get(index);
		}
		else // cant define
		{
			return null;
		}
	}
	/**
	 * Возвращает индекс актуальной погоды.
	 * -2 - актуальная погода, -1 - определить не удалось.
	 */
	public int getActualWeatherIndex()
	{
		// With no forecast the actual weather alone is never used and -1 is returned.
		if (mForecast==null || mForecast.size() == 0)
			return -1;

		Date currentTime = getLocationTime();
		
		int counter = -2;
		long nearestInterval = Long.MAX_VALUE;
		WeatherInfo nearestForecast;
		// Without actual weather the search starts from forecast 0, so -2 can then never be
		// returned.
		if (mActualWeather==null)
		{
			counter = 0;
			nearestForecast = mForecast.get(counter);
		}
		else
		{
			nearestForecast = mActualWeather;
		}
		long interval = Long.MAX_VALUE;

		interval = nearestForecast.getTime().getTime() - currentTime.getTime();
		
		nearestInterval = interval;
		
		// Picks the entry whose time is nearest to now in either direction; on equal distance the
		// earlier candidate is kept.
		for (int i=0;i<mForecast.size();i++)
		{
			WeatherInfo forecast = mForecast.get(i);
			interval = forecast.getTime().getTime() - currentTime.getTime();
			
			if (Math.abs(interval)<Math.abs(nearestInterval))
			{
				nearestInterval = interval;
				counter = i;
			}
		}
		
		/*
		 * Если последний прогноз уже в прошлом, актуальную погоду определить нельзя.
		 */
		if (interval >= 0)
		{
			return counter;
		}
		else
		{
			return -1;
		}
	}
	/**
	 * Возвращает индекс актуальной погоды для виджета.
	 * -2 - актуальная погода, -1 - определить не удалось.
	 */
	public int getActualWeatherIndexWidget()
	{
		if (mForecast==null || mForecast.size() == 0)
			return -1;
		int counter = -2;
		Date currentTime = getLocationTime();

		long nearestInterval = Long.MAX_VALUE;
		WeatherInfo nearestForecast;
		if (mActualWeather==null)
		{
			counter = 0;
			nearestForecast = mForecast.get(counter);
		}
		else
		{
			nearestForecast = mActualWeather;
		}
		long interval = Long.MAX_VALUE;

		interval = nearestForecast.getTime().getTime() - currentTime.getTime();

		nearestInterval = interval;

		for (int i=0;i<mForecast.size();i++)
		{
			WeatherInfo forecast = mForecast.get(i);
			interval = forecast.getTime().getTime() - currentTime.getTime();

			if (Math.abs(interval)<Math.abs(nearestInterval))
			{
				nearestInterval = interval;
				counter = i;
			}
		}
		// if next check
		if (counter!=-2)
		{
			if(counter < mForecast.size() -1) {
				if (mForecast.get(counter).getTimeOfDay() == 0 && mForecast.get(counter + 1).getTimeOfDay() == 2) {
					return -1;
				}
				if (mForecast.get(counter).getTimeOfDay() == 2 && mForecast.get(counter + 1).getTimeOfDay() == 0) {
					return -1;
				}
			}
			else return -1;
		}
		return counter;
	}
	
	/**
	 * Возвращает актуальную погоду в локации, либо первый прогноз, если актуальная погода не задана.
	 * @return Актуальная погода или первый прогноз.
	 */
	public WeatherInfo getActualWeather()
	{	
		WeatherInfo actualForecast = mActualWeather;
	
		// Falls back to the first forecast, and to null when the list is empty.
		if (actualForecast == null)
		{
			if (mForecast.size()>0)
				actualForecast = mForecast.get(0);
			else
				actualForecast = null;
		}
		
		return actualForecast;
	}
	
	/**
	 * Возвращает дневной прогноз по полному сценарию.
	 * @return Дневной прогноз по полному сценарию.
	 */
	public ArrayList<WeatherInfoDaily> getDailyForecast()
	{
		// Only entries with time of day 2 become daily items, starting from the current index; -2
		// starts at 0.
		if (mForecast == null) return null;
		ArrayList<WeatherInfoDaily> dailydata = new ArrayList<WeatherInfoDaily>();
		
		int index = getActualWeatherIndex();
		if (index==-1)
			return dailydata; 

		if (index==-2) index = 0;

		for (int i=index;i<mForecast.size();i++)
		{
			WeatherInfo forecast = mForecast.get(i);

			if (forecast.getTimeOfDay()==2)
			{
				WeatherInfoDaily daily = new WeatherInfoDaily();
				int temperature = forecast.getTemperature();
				int temperatureMin = forecast.getTemperatureMin();
				int temperatureMax = forecast.getTemperatureMax();
				// -9999 - значение недоступно
				if (temperature==-9999&&temperatureMin==-9999&&temperatureMax==-9999)
				{
					continue;
				}
				else
				{
					if (temperatureMin==-9999||temperatureMax==-9999)
					{
						daily.setTemperature(temperature);
						daily.setTemperature2(-9999);
					}
					else
					{
						daily.setTemperature(temperatureMin);
						daily.setTemperature2(temperatureMax);
					}
				}

				daily.setClouds(forecast.getClouds());
				daily.setWindSpeed(forecast.getWindSpeed());
				daily.setWindDirection(forecast.getWindDirection());
				daily.setHumidity(forecast.getHumidity());
				daily.setPressure(forecast.getPressure());
				daily.setPrecipitation(forecast.getPrecipitation());
				daily.setPrecipitationType(forecast.getPrecipitationType());
				daily.setCurrentWeatherCode(forecast.getCurrentWeatherCode());
				daily.setGrade(forecast.getGrade());
				daily.setTime(forecast.getTime());
				daily.setTimeOfDay(forecast.getTimeOfDay());
				// Both time-of-day fields get the same value since each daily item comes from one
				// forecast entry.
				daily.setTimeOfDay2(forecast.getTimeOfDay());
				daily.setStorm(forecast.getStorm());
				daily.setFullDesc(forecast.getFullDesc());
				daily.setShortDesc(forecast.getShortDesc());
				
				dailydata.add(daily);
			}
		}
		
		return dailydata;
	}
	
	/**
	 * Возвращает прогноз.
	 * @return Прогноз.
	 */
	public ArrayList<WeatherInfo> getForecast()
	{
		return mForecast;
	}

	/**
	 * Устанавливает прогноз.
	 * @param forecast Прогноз.
	 */
	public void setForecast(ArrayList<WeatherInfo> forecast)
	{
		this.mForecast = forecast;
	}
	
	/**
	 * Добавляет прогноз.
	 * @param forecast Прогноз.
	 */
	public void addForecast(WeatherInfo forecast)
	{
		mForecast.add(forecast);
	}

	/**
	 * Добавляет актуальную погоду.
	 * @param actualWeather Актуальная погода.
	 */
	public void addActualWeather(WeatherInfo actualWeather)
	{
		this.mActualWeather = actualWeather;
	}
	
	/**
	 * Возвращает информацию по восходам-закатам.
	 * @return Информация по восходам-закатам.
	 */
	public ArrayList<SunInfo> getSunInfoData() {
		return mSunInfoData;
	}

	/**
	 * Устанавливает информацию по восходам-закатам.
	 * @param sunInfoData Информация по восходам-закатам.
	 */
	public void setSunInfoData(ArrayList<SunInfo> sunInfoData) {
		this.mSunInfoData = sunInfoData;
	}
	
	/**
	 * Добавляет информацию по восходам-закатам.
	 * @param sunInfo Информация по восходам-закатам.
	 */
	public void addSunInfoData(SunInfo sunInfo) {
		mSunInfoData.add(sunInfo);
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

		sb.append("\nCity name: "+mCityName);
		sb.append("\nCity id: "+mCityId);
		sb.append("\nUpdate time: "+sdf.format(mUpdateTime.getTime()));
		sb.append("\n");
		sb.append("\nActual weather:\n");
		sb.append(getActualWeather());
		if (mForecast != null && mForecast.size() != 0)
		{
			sb.append("\n");
			sb.append("\nForecast:");
			
			for (WeatherInfo forecast:mForecast)
			{
				sb.append("\n");
				sb.append(forecast.toString());
			}
		}
		
		return sb.toString();
	}

	public JSONObject encode() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put(LOCATIONWEATHERINFO_CITYID, mCityId);
		json.put(LOCATIONWEATHERINFO_CITYNAME, mCityName);
		// Actual weather must be set before encoding, or this throws NullPointerException.
		json.put(LOCATIONWEATHERINFO_ACTUALWEATHER, mActualWeather.encode());
		json.put(LOCATIONWEATHERINFO_UPDATE_TIME, mUpdateTime.getTime().getTime());

		JSONArray forecast = new JSONArray();
		for (WeatherInfo w:mForecast)
		{
			forecast.put(w.encode());
		}
		
		json.put(LOCATIONWEATHERINFO_FORECAST, forecast);

		JSONArray sunInfo = new JSONArray();
		for (SunInfo s:mSunInfoData)
		{
			sunInfo.put(s.encode());
		}

		json.put(LOCATIONWEATHERINFO_SUNINFO, sunInfo);
		
		return json;
	}
	
	public void decode(JSONObject json) throws JSONException
	{
		mCityId = json.getInt(LOCATIONWEATHERINFO_CITYID);
		mCityName = json.getString(LOCATIONWEATHERINFO_CITYNAME);
		
		try
		{
	    	// A missing or bad update time is not fatal; it falls back to 0, the same as the
	    	// constructor default.
	    	mUpdateTime.setTimeInMillis(json.getLong(LOCATIONWEATHERINFO_UPDATE_TIME));	    	
		}
		catch(Exception ex)
		{
	    	GMLog.send_i(LOG_TAG, "Не обнаружено время обновления.");
	    	mUpdateTime.setTimeInMillis(0);
		}

		mActualWeather = new WeatherInfo();
		mActualWeather.decode(json.getJSONObject(LOCATIONWEATHERINFO_ACTUALWEATHER));

		// Lists are replaced, not appended to, so decoding twice gives no duplicates.
		mForecast = new ArrayList<WeatherInfo>();
		
		JSONArray forecast = json.getJSONArray(LOCATIONWEATHERINFO_FORECAST);
		Date currentTime = Calendar.getInstance().getTime();
		long time = Calendar.getInstance().getTimeInMillis();
		
		for (int i=0;i<forecast.length();i++)
		{
			JSONObject jsonObject = forecast.getJSONObject(i);
			WeatherInfo w = new WeatherInfo();
			w.decode(jsonObject);
			
			mForecast.add(w);
		}

		mSunInfoData = new ArrayList<SunInfo>();
		
		JSONArray jsonSunInfo = json.getJSONArray(LOCATIONWEATHERINFO_SUNINFO);
		
		for (int i=0;i<jsonSunInfo.length();i++)
		{
			SunInfo sunInfo = new SunInfo();
			sunInfo.decode(jsonSunInfo.getJSONObject(i));
			
			mSunInfoData.add(sunInfo);
		}
	}
}
