/*
 * Reads the EXIF orientation tag of the image at a path as an integer, returning 0 when the tag is
 * absent or the file cannot be read.
 */
package com.rennevo.privara.utils;

import android.media.ExifInterface;

import java.io.IOException;

public class JpegExifInterfaceNew {

	
	public static int getImageOrientation(String path){
		
		ExifInterface exifInterface;
		int orientation = 0;

		try {
			exifInterface = new ExifInterface(path);
			String orientationString = exifInterface.getAttribute(ExifInterface.TAG_ORIENTATION);
			if(orientationString != null) {
				orientation = Integer.parseInt(orientationString);
			}
		
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return orientation;
	}
}
