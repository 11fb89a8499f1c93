package com.rennevo.privara.utils;

import android.location.LocationManager;

public class AppLocationListener {

	/**
	 * Whether locations from the wireless networks (cell and Wi-Fi) are switched on.
	 */
	public static boolean isNetworkProviderEnabled(LocationManager locationManager) {
		return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
