/*
 * Records uncaught exceptions in a text file before passing them on. The constructor saves the log
 * folder and app version in static fields and captures the default handler current at that moment.
 * uncaughtException builds the time and stack trace as text, appends it to privara.stacktrace in
 * that folder through writeToFile, then hands the exception to the captured handler.
 */
package com.rennevo.privara.utils;

import android.os.Build;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.Date;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Thread.UncaughtExceptionHandler defaultUEH;

	private static String localPath;
	private static String appVersion;

	public CustomExceptionHandler(String localPath, String appVersion) {
		// Being static, these values are shared, so a later construction replaces them for every
		// instance.
		CustomExceptionHandler.localPath = localPath;
		CustomExceptionHandler.appVersion = appVersion;
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		
		final Writer result = new StringWriter();

		Date date = Calendar.getInstance().getTime();
		String dateTime = date.toString();

		try {
			result.write("\n" + dateTime + "\n");
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		final PrintWriter printWriter = new PrintWriter(result);
		// The trace goes into the same StringWriter after the date line, so stacktrace holds both.
		e.printStackTrace(printWriter);
		String stacktrace = result.toString();
		printWriter.close();
		String filename = dateTime + ".stacktrace";

		// With no folder nothing is written, but the exception is still passed on.
		if (localPath != null) {
			writeToFile(stacktrace, filename);
		}

		defaultUEH.uncaughtException(t, e);
	}

	private void writeToFile(String stacktrace, String filename) {
		try {
			File log = new File(localPath + "/" + "privara.stacktrace");
			boolean isNewFile = false;

			if (!log.exists()) {

				isNewFile = true;
			}

			// Append mode keeps earlier crashes; the header is added only when the file was absent
			// before opening.
			BufferedWriter bos = new BufferedWriter(new FileWriter(log,true));
			if (isNewFile) {
				bos.append(getFileHeader());
			}

			bos.append(stacktrace);
			bos.flush();
			bos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Generates header for text file containing system information
	 * 
	 * @return formated string header
	 */
	private String getFileHeader() {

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
