package com.rennevo.privara.util;

import android.content.Context;
import android.provider.Settings;

/**
 * Identifier of the device that the weather service registers the application under.
 */
public class DeviceUID {

	/**
	 * Returns the device's ANDROID_ID, or null when the device has none.
	 */
	public static String getUID(Context ctx)
	{
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
