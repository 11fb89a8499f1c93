/*
 * Service response holding the locations that LocationResponseXmlHandler appends one by one
 * through addLocationInfo.
 */
package com.rennevo.privara.xml;

import com.rennevo.privara.data.LocationInfo;

import java.util.ArrayList;

public class LocationInfoResponse extends ServiceResponseMessage {

	private ArrayList<LocationInfo> mLocationInfo;
	
	/**
	 * Starts with an empty list, so addLocationInfo works without a prior setLocationInfo.
	 */
	public LocationInfoResponse() {
		mLocationInfo = new ArrayList<LocationInfo>();
	}

	/**
	 * @return the mLocationInfo
	 */
	public ArrayList<LocationInfo> getLocationInfo() {
		return mLocationInfo;
	}

	/**
	 * @param mLocationInfo the mLocationInfo to set
	 */
	public void setLocationInfo(ArrayList<LocationInfo> mLocationInfo) {
		this.mLocationInfo = mLocationInfo;
	}
	
	/**
	 * Returns the same live list as getLocationInfo, not a copy.
	 */
	public ArrayList<LocationInfo> getLocations() {
		return mLocationInfo;
	}
	
	public void addLocationInfo(LocationInfo location) {
		mLocationInfo.add(location);
	}
}
