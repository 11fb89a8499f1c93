/*
 * Service response that holds per-city weather, filled by WeatherInfoResponseXmlHandler and
 * searchable by city id.
 */
package com.rennevo.privara.xml;

import com.rennevo.privara.data.LocationWeatherInfo;

import java.util.ArrayList;

public class WeatherInfoResponse extends ServiceResponseMessage {

	private ArrayList<LocationWeatherInfo> mCitiesData;
	
	public WeatherInfoResponse() {
		mCitiesData = new ArrayList<LocationWeatherInfo>();
	}

	public ArrayList<LocationWeatherInfo> getCitiesData() {		
		return mCitiesData;
	}

	public void setCitiesData(ArrayList<LocationWeatherInfo> citiesData) {
		this.mCitiesData = citiesData;
	}
	
	public void addCityData(LocationWeatherInfo cityData) {
		mCitiesData.add(cityData);
	}	
	
	/**
	 * Scans the list in order and returns the first entry whose city id matches. It returns null
	 * when the list is null, empty or has no match. For example, with ids 5 and 7, asking for 7
	 * gives the second entry and asking for 9 gives null.
	 */
	public LocationWeatherInfo getCityInfoById(int lastCity) {
		if (mCitiesData == null  || mCitiesData.size() == 0)
		{
			return null;
		}
		
		for(LocationWeatherInfo locationWeatherInfo : mCitiesData) {
			if (locationWeatherInfo.getCityId() == lastCity)
			{
				return locationWeatherInfo;
			}
		}
		
		return null;
	}
}
