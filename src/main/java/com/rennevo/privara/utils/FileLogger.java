/*
 * Holds a folder path and app version in static fields set by initialize, and builds a
 * device-information header from them; writeToLog does nothing with its text.
 */
package com.rennevo.privara.utils;

import android.os.Build;

public final class FileLogger {

	private static String localPath;
	private static String appVersion;

	public static void initialize(String locpath, String appver) {

		// initialize only stores the values; getFileHeader reads appVersion, so calling it before
		// initialize prints null for the version.
		localPath = locpath;
		appVersion = appver;
	}

	// Logging to file is disabled
	public static void writeToLog(String text) {

	}

	// Generates header for text file containing system information
	/**
	 * @return formated string header
	 */
	public static String getFileHeader() {

		String infoHeader = "";

		infoHeader += "Privara Error Log"
				+ "\n" + "-----------------------------------";

		infoHeader += "\n" + "             Device: " + Build.DEVICE;
		infoHeader += "\n" + "       Manufacturer: " + Build.MANUFACTURER;
		infoHeader += "\n" + "         OS version: " + Build.VERSION.RELEASE;

		infoHeader += "\n" + "Application version: " + appVersion;

		infoHeader += "\n" + "-----------------------------------" + "\n";
		return infoHeader;
	}

}
