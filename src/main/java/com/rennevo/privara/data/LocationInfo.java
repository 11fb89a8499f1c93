package com.rennevo.privara.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит информацию о местоположении.
 */
public class LocationInfo {
    // Название города.
    private String mCityName;

	// Идентификатор города в БД PrivaRa.
	private int mCityId;

	// Относительное расстояние до данных координат. 
	private float mDistance = 0;

	// Область в которой находится город, не обязательно административная. 
	private String mRegion = "";
	
	// Страна.
	private String mCountry = "";

	// Coordinates
	private float mLatitude = 0;
	private float mLongitude = 0;

	/**
	 * Возвращает широту местоположения.
	 * @return Широта местоположения.
	 */
	public float getLatitude()
	{
		return mLatitude;
	}

	/**
	 * Возвращает долготу местоположения.
	 * @return Долгота местоположения.
	 */
	public float getLongitude()
	{
		return mLongitude;
	}
	
	/**
	 * Устанавливает широту местоположения. 
	 * @param latitude Широта местоположения.
	 */
	public void setLatitude(float latitude)
	{
		mLatitude = latitude;
	}

	/**
	 * Устанавливает долготу местоположения. 
	 * @param longitude Долгота местоположения.
	 */
	public void setLongitude(float longitude)
	{
		mLongitude = longitude;
	}

	/**
	 * Возвращает название города.
	 * @return Название города.
	 */
	public String getCityName() {
		return mCityName;
	}

	/**
	 * Устанавливает название города.
	 * @param cityName Название города.
	 */
	public void setCityName(String cityName) {
		this.mCityName = cityName;
	}

	/**
	 * Возвращает Id в БД PrivaRa.
	 * @return Id в БД PrivaRa.
	 */
	public int getCityId() {
		return mCityId;
	}

	/**
	 * Устанавливает Id в БД PrivaRa.
	 * @param mCityId Id в БД PrivaRa.
	 */
	public void setCityId(int mCityId) {
		this.mCityId = mCityId;
	}

	/**
	 * Возвращает относительное расстояние до данного местоположения по отношению к запрошенному.
	 * @return Относительное расстояние до данного местоположения по отношению к запрошенному.
	 */
	public float getDistance() {
		return mDistance;
	}

	/**
	 * Устанвливает относительное растояние до к запрошенному местоположению.
	 * @param distance Относительное растояние до к запрошенному местоположению.
	 */
	public void setDistance(float distance) {
		this.mDistance = distance;
	}
	
	/**
	 * Возвращает область в которой находится данное местоположение.
	 * @return Область в которой находится данное местоположение.
	 */
	public String getRegion() {
		return mRegion;
	}

	/**
	 * Устанвливает область в которой находится данное местоположение.
	 * @param region Область в которой находится данное местоположение.
	 */
	public void setRegion(String region) {
		this.mRegion = region;
	}

	/**
	 * Возвращает страну в которой находится местоположение.
	 * @return Страна в которой находится местоположение.
	 */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * Устанавливает страну в которой находится местоположение.
	 * @param country Страна в которой находится местоположение.
	 */
	public void setCountry(String country) {
		this.mCountry = country;
	}	
	
	public static final String LOCATIONINFO_LATITUDE = "latitude";
	public static final String LOCATIONINFO_LONGITUDE = "longitude";
	public static final String LOCATIONINFO_CITYNAME = "name";
	public static final String LOCATIONINFO_CITYID = "id";
	public static final String LOCATIONINFO_COUNTRY = "country";
	public static final String LOCATIONINFO_REGION = "region";
	public static final String LOCATIONINFO_DISTANCE = "distance";

	/**
	 * Keys must match those read in decode; a null city name is written as an absent key, which
	 * decode then rejects.
	 */
	public JSONObject encode() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put(LOCATIONINFO_CITYNAME, mCityName);
		json.put(LOCATIONINFO_CITYID, mCityId);
		json.put(LOCATIONINFO_COUNTRY, mCountry);
		json.put(LOCATIONINFO_REGION, mRegion);
		json.put(LOCATIONINFO_DISTANCE, mDistance);
		json.put(LOCATIONINFO_LATITUDE, mLatitude);
		json.put(LOCATIONINFO_LONGITUDE, mLongitude);

		return json;
	}

	/**
	 * Every key is required: any missing field throws JSONException and leaves the fields read so
	 * far already overwritten.
	 */
	public void decode(JSONObject json) throws JSONException
	{
		mCityName = json.getString(LOCATIONINFO_CITYNAME);
		mCityId = json.getInt(LOCATIONINFO_CITYID);
		mCountry = json.getString(LOCATIONINFO_COUNTRY);
		mRegion = json.getString(LOCATIONINFO_REGION);
		// Values are stored as double in JSON and narrowed back to float, so a round trip keeps
		// float precision only.
		mDistance = (float)json.getDouble(LOCATIONINFO_DISTANCE);
		mLongitude = (float)json.getDouble(LOCATIONINFO_LONGITUDE);
		mLatitude = (float)json.getDouble(LOCATIONINFO_LATITUDE);
	}	
}
