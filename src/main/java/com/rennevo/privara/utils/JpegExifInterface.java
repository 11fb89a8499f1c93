package com.rennevo.privara.utils;

/**
 * Reads JPEG picture metadata (EXIF)
 */
abstract class JpegExifInterface {

    /**
     * Determines the orientation of picture.
     *
     * @param path path of Image to read
     * @return orientation
     */
    public static int getImageOrientation(String path) {

        // Delegates directly; the abstract class is never instantiated.
        return JpegExifInterfaceNew.getImageOrientation(path);
    }
}
