package com.rennevo.privara.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Содержит набор информации о локации выбранной пользователем.
 */
public class SelectedLocation {

	// Местоположение
	private float mLongitude = 0;
	private float mLatitude = 0;
	
	// Идентификатор локации в БД PrivaRa.
	private int mLocationId;
	
	// Название локации.
	private String mLocationName;

	// Название локации (пользовательское).
	private String mLocationNameUser;

	// Область.
	private String mRegion;
	
	// Название фона.
	private String mBackground;

	/**
	 * Возвращает долготу местоположения.
	 * @return Долгота местоположения.
	 */
	public float getLongitude()
	{
		return mLongitude;
	}
	
	/**
	 * Возвращает широту местоположения.
	 * @return Широта местоположения.
	 */
	public float getLatitude()
	{
		return mLatitude;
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
	 * Устанавливает широту местоположения.
	 * @param latitude Широта местоположения.
	 */
	public void setLatitude (float latitude)
	{
		mLatitude = latitude;
	}

	/**
	 * Возвращает идентификатор локации в БД PrivaRa.
	 * @return Идентификатор локации в БД PrivaRa.
	 */
	public int getLocationId() {
		return mLocationId;
	}

	/**
	 * Устанавливает идентификатор локации в БД PrivaRa.
	 * @param locationId Идентификатор локации в БД PrivaRa.
	 */
	public void setLocationId(int locationId) {
		this.mLocationId = locationId;
	}

	/**
	 * Возвращает назаание локации.
	 * @return Назаание локации.
	 */
	public String getLocationName() {
		return mLocationName;
	}

	/**
     * Возвращает пользовательское название, если оно установлено, иначе стандартное.
     * @return пользовательское название, если оно установлено, иначе стандартное.
     */
    public String getDisplayName()
    {
        // An empty user name counts as unset, so the standard name is shown.
        if (mLocationNameUser!=null && mLocationNameUser.length()!=0)
        {
            return mLocationNameUser;
        }
        else
        {
            return mLocationName;
        }
    }

	/**
	 * Устанавливает назаание локации.
	 * @param locationName Назаание локации.
	 */
	public void setLocationName(String locationName) {
		this.mLocationName = locationName;
	}	
	
	/**
     * Возвращает пользовательское назаание локации.
     * @return Пользовательское назаание локации.
     */
    public String getLocationNameUser() {
        return mLocationNameUser;
    }

    /**
     * Устанавливает пользовательское назаание локации.
     * @param locationNameUser Пользовательское назаание локации.
     */
    public void setLocationNameUser(String locationNameUser) {
        this.mLocationNameUser = locationNameUser;
    }

	/**
	 * Возвращает название области.
	 * @return Название области.
	 */
	public String getRegion() {
		return mRegion;
	}

	/**
	 * Устанавливает название области.
	 * @param region Название области.
	 */
	public void setRegion(String region) {
		this.mRegion = region;
	}	
	
	/**
	 * Устанавливает название фонового рисунка.
	 * @param background Название фонового рисунка.
	 */
	public void setBackground(String background)
	{
		this.mBackground = background;
	}
	
	/**
	 * Возвращает название фонового рисунка.
	 * @return Название фонового рисунка.
	 */
	public String getBackground()
	{
		return mBackground;
	}

	public static final String SELECTEDLOCATION_NAME = "name";
	public static final String SELECTEDLOCATION_ID = "id";
	public static final String SELECTEDLOCATION_REGION = "region";
	public static final String SELECTEDLOCATION_NAME_USER = "name_user";
	public static final String SELECTEDLOCATION_BACKGROUND = "background";
	public static final String SELECTEDLOCATION_LATITUDE = "latitude";
	public static final String SELECTEDLOCATION_LONGITUDE = "longitude";

    /**
     * Null user name or background are written as absent keys; decode reads these back as null.
     */
    public JSONObject encode() throws JSONException
	{
		JSONObject json = new JSONObject();
		
		json.put(SELECTEDLOCATION_ID, mLocationId);
		json.put(SELECTEDLOCATION_NAME, mLocationName);
		json.put(SELECTEDLOCATION_NAME_USER, mLocationNameUser);
		json.put(SELECTEDLOCATION_REGION, mRegion);
		json.put(SELECTEDLOCATION_BACKGROUND, mBackground);
		json.put(SELECTEDLOCATION_LATITUDE, mLatitude);
		json.put(SELECTEDLOCATION_LONGITUDE, mLongitude);

		return json;
	}
	
	public void decode(JSONObject json) throws JSONException
	{
		// Id, name and region are required and throw if missing; the remaining fields are
		// optional.
		mLocationId = json.getInt(SELECTEDLOCATION_ID);
		mLocationName = json.getString(SELECTEDLOCATION_NAME);
		mRegion = json.getString(SELECTEDLOCATION_REGION);
		// The user name, background and coordinates may be missing from the stored JSON, so each
		// falls back to null or 0 and decoding still succeeds.
		try 
		{
			mLocationNameUser = json.getString(SELECTEDLOCATION_NAME_USER);
		}
		catch (JSONException ex)
		{
			mLocationNameUser = null;
		}
		
		try
		{
			mBackground = json.getString(SELECTEDLOCATION_BACKGROUND);
		}
		catch (JSONException ex)
		{
			mBackground = null;
		}
		try 
		{
			// Coordinates are stored as double and narrowed to float; a missing value becomes 0,
			// which cannot be told apart from a real zero coordinate.
			mLatitude = (float)json.getDouble(SELECTEDLOCATION_LATITUDE);
		}
		catch (JSONException ex)
		{
			mLatitude = 0;
		}
		try 
		{
			mLongitude = (float)json.getDouble(SELECTEDLOCATION_LONGITUDE);
		}
		catch (JSONException ex)
		{
			mLongitude = 0;
		}
	}	
}
