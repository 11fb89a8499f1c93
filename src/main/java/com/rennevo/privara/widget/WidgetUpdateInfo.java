/*
 * Per-widget settings record serialized to and from JSON under its public key constants. encode
 * writes every field, storing an empty string for a null name and 0 for a null timestamp. decode
 * reads the fields back and falls back to an empty type and alpha off when those keys are missing
 * or unreadable. It throws JSONException when any other key is missing. The five-argument
 * constructor gives both location ids the same value.
 */
package com.rennevo.privara.widget;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetUpdateInfo {
	public static final String WIDGET_ID = "widget_id";
	public static final String KNOWNLOCATION_ID = "known_location_id";
	public static final String LOCATION_ID = "location_id";
	public static final String LOCATION_NAME = "location_name";	
	/**
	 * The key text differs from the constant's name; records lacking this key decode with alpha
	 * off.
	 */
	public static final String ALPHA_BACKGROUND = "alpha_background_new";
	public static final String TYPE_NAME = "type_name";
	public static final String UPDATE_TIMESTAMP = "update_timestamp";	
	
	private int mWidgetId;
	/**
	 * Starts equal to mLocationId in the constructor and afterwards changes only through
	 * setKnownLocationId.
	 */
	private int mKnownLocationId;
	private int mLocationId;
	private String mLocationName;
	private boolean mAlphaBackground;
	private String mTypeName;
	/**
	 * Stays null until set; encode writes it as 0.
	 */
	private Date mUpdateTimestamp;
	
	public WidgetUpdateInfo(){		
	}
	
	public WidgetUpdateInfo(int widgetId, int locationId, String type, boolean alpha, String locationName)	{
		mWidgetId 			= widgetId;
		mLocationId 		= locationId;
		mKnownLocationId 	= locationId;
		mTypeName 			= type;
		mAlphaBackground 	= alpha;
		mLocationName		= locationName;
	}
	
	public int 		getWidgetId(){
		return mWidgetId;
	}
	
	public void		setWidgetId(int widgetId)
	{
		mWidgetId = widgetId;
	}
	
	public int 		getLocationId(){
		return mLocationId;
	}
	
	public String	getTypeName(){
		return mTypeName;
	}
	
	public boolean	getAlphaBackground(){
		return mAlphaBackground;
	}
	
	public void 	setLocationId(int locationId){
		mLocationId =locationId;
	}
	
	public void		setLocationName(String locationName){
		mLocationName = locationName;
	}
	
	public void 	setAlphaBackground(boolean alphaBackground){
		mAlphaBackground = alphaBackground;
	}
	
	public void	 	setTypeName(String typeName){ 
		mTypeName = typeName;
	}
	
	public int		getKnownLocationId(){
		return mKnownLocationId;
	}


	public String	getLocationName(){
		return mLocationName;
	}
	
	public void		setKnownLocationId(int knownLocationId){
		mKnownLocationId = knownLocationId;
	}
	
	public Date		getUpdateTimestamp(){
		return mUpdateTimestamp;
	}
	
	public void			setUpdateTimestamp(Date timestamp){
		mUpdateTimestamp = timestamp;
	} 
	
	
	
	public JSONObject encode() throws JSONException
	{
		JSONObject result = new JSONObject();
		result.put(WIDGET_ID, mWidgetId);
		result.put(LOCATION_ID, mLocationId);
		result.put(KNOWNLOCATION_ID, mKnownLocationId);
		result.put(TYPE_NAME, mTypeName);
		result.put(ALPHA_BACKGROUND, mAlphaBackground);
		result.put(LOCATION_NAME, mLocationName == null ? "" : mLocationName);
		// A null timestamp is written as 0, so decode yields a Date at epoch zero rather than
		// null.
		if (mUpdateTimestamp == null)
			result.put(UPDATE_TIMESTAMP, 0);
		else
			result.put(UPDATE_TIMESTAMP, mUpdateTimestamp.getTime());
		
		return result;
	}
	
	public void decode(JSONObject data) throws JSONException
	{
		mWidgetId = data.getInt(WIDGET_ID);
		mLocationId = data.getInt(LOCATION_ID);
		mKnownLocationId = data.getInt(KNOWNLOCATION_ID);
		// Type and alpha are read leniently, so records missing those keys still decode.
		try {
			mTypeName = data.getString(TYPE_NAME);
		} catch (Exception e) {
			mTypeName = "";
		}
		try {
			mAlphaBackground = data.getBoolean(ALPHA_BACKGROUND);
		} catch (Exception e) {
			mAlphaBackground = false;
		}
		// The name and timestamp are required. If either is missing the call throws, but the
		// fields read earlier have already been overwritten.
		mLocationName = data.getString(LOCATION_NAME);
		mUpdateTimestamp = new Date(data.getLong(UPDATE_TIMESTAMP));
	}
}
