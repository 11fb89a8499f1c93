package com.rennevo.privara.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rennevo.privara.errors.SkinManagerError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Handles application skin.
 * Can check a skin zip file.
 *
 */
@SuppressWarnings("deprecation")
public class SkinManager {

    /**
     * An empty path means the bundled drawables are used; otherwise the path points to a zip skin.
     */
    private String skinPath;
    private boolean fromZip;
    private Resources resources;
    private int mDpiImageSize;
    private boolean isSaveBitmap = true;

    /**
     * Creates SkinManager object.
     * Use this constructor when resources are used.
     *
     * @param context context
     * @param resources Appication resources object including images
     * @throws SkinManagerError
     */
    public SkinManager(Context context, Resources resources) throws SkinManagerError {

        // readSkinPath must not return null, or equals throws.
        skinPath = PreferencesManager.readSkinPath();
        if(skinPath.equals("")){
            this.fromZip = false;
            this.resources = resources;

        } else if(checkFile()){
            this.fromZip = true;
            this.resources = resources;
        } else {
            throw new SkinManagerError(SkinManagerError.SKINMANAGER_SKINFILEWRONG);
        }
        // getDpiImageSize reads the bundled "ic_na" size from the resources field, in both branches.
        mDpiImageSize = getDpiImageSize(context);

        isSaveBitmap = true;
    }

    /**
     * Creates SkinManager object.
     * Use this constructor when resources are used.
     *
     * @param context context
     * @param resources Appication resources object including images
     * @param isTrustedImage passed to bitmap scaling as the save flag
     * @throws SkinManagerError
     */
    public SkinManager(Context context, Resources resources, boolean isTrustedImage) throws SkinManagerError {

        skinPath = PreferencesManager.readSkinPath();
        if(skinPath.equals("")){
            this.fromZip = false;
            this.resources = resources;

        } else if(checkFile()){
            this.fromZip = true;
            this.resources = resources;
        } else {
            throw new SkinManagerError(SkinManagerError.SKINMANAGER_SKINFILEWRONG);
        }
        mDpiImageSize = getDpiImageSize(context);

        isSaveBitmap = isTrustedImage;
    }

    /**
     * Get needed image scale factor.
     *
     * @param context context
     * @param needSize needed size, 0 for default scaling
     * @return scale factor relative to the dpi base image size
     */
    private float getScaleFactor(Context context, int needSize) {

        float newScale;

        if(needSize == 0){

            //need down scale image for some densities
            if(scaleDownRequired(context)){
                // At 120 and 240 dpi, images are drawn at 75% of their size.
                newScale = 0.75f;
            } else {
                newScale = 1;
            }

        } else {
            // Example: needSize 48 with a 96 px base image gives 0.5.
            newScale = (float) needSize / (float) mDpiImageSize;
        }

        return newScale;
    }

    /**
     * Checks if zip file was opened correctly and contains file named "info"
     *
     * @return true if info file is accessible
     * @throws SkinManagerError if file not found corrupted or does not have "info" file
     */
    private boolean checkFile() throws SkinManagerError {

        //open zip file
        ZipFile skinFile = null;
        try {
            skinFile = new ZipFile(skinPath);
        } catch (IOException e) {

            e.printStackTrace();
            // Error code 0 means the zip could not be opened, 1 a missing or unreadable info
            // entry, and 2 a failure to open its stream.
            throw new SkinManagerError(SkinManagerError.SKINMANAGER_FILENOTEXISTS);
        }

        // The zip file is closed again however the check ends.
        try {
            //try to find "info" in archive
            ZipEntry infoEntry = skinFile.getEntry("info");

            if(infoEntry == null) throw new SkinManagerError(SkinManagerError.SKINMANAGER_SKINFILEWRONG);

            //try to read "info" and switch to catch in case of errors
            InputStream infoInputStream;
            try {
                infoInputStream = skinFile.getInputStream(infoEntry);
            } catch (IOException e) {
                e.printStackTrace();
                throw new SkinManagerError(SkinManagerError.SKINMANAGER_ENTRYNOTEXISTS);
            }
            InputStreamReader infoInputStreamReader = new InputStreamReader(infoInputStream);
            BufferedReader infoBufferedReader = new BufferedReader(infoInputStreamReader);

            //read info files
            try {
                // The contents are read only to confirm the entry can be read; they are discarded.
                while (infoBufferedReader.readLine() != null) {
                }
            } catch (IOException e) {
                e.printStackTrace();
                throw new SkinManagerError(SkinManagerError.SKINMANAGER_SKINFILEWRONG);
            }

            try {
                infoInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return true;
        } finally {
            try {
                skinFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Get bitmap resource by name, recalculate scaling according to dpi
     *
     * @param context context
     * @param id resource name
     * @param needSize needed size, 0 for default scaling
     * @return bitmap
     */
    public Bitmap getBitmap(Context context, String id, int needSize) {

        // The default base image size is 1.
        return getBitmap(context, id, needSize, 1);
    }

    /**
     * Get bitmap resource by name, recalculate scaling according to dpi
     * @param context context
     * @param id resource name
     * @param needSize needed size, 0 for default scaling
     * @param baseImageSize - use for custom resource sizes
     * @return bitmap, or null when skin is loaded from zip
     */
    public Bitmap getBitmap(Context context, String id, int needSize, float baseImageSize) {

        //set proper resolution
        if(id.equalsIgnoreCase("ic_na") || id.equals("")) {
            // Replaces the size chosen at construction: "ic_na" and empty ids measure against
            // ic_na, all others against ic_sun.
            mDpiImageSize = getDpiImageSize(context);
        } else {
            mDpiImageSize = getDpiImageSizeSmall(context);
        }

        if(fromZip) {
            //try to open file
            ZipFile skinFile = null;
            try {
                skinFile = new ZipFile(skinPath);
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            skinFile.getEntry(id + ".png");
            // The zip path looks up the entry but always returns null; the ZipFile is closed again.
            try {
                skinFile.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        } else {

            if(id.startsWith("ic_")){
                // Only "ic_" names are remapped to the density-specific variant.
                id = getDpiResourceName(context, id);
            }

            int resId = resources.getIdentifier(id, "drawable", "com.privara.client");
            float newScale = getScaleFactor(context, needSize);

            // The scale is capped at 1, so bitmaps are only ever shrunk.
            if(newScale > 1) newScale = 1f;

            //decode bitmap, set scale and return it
            return ImageUtils.getScaledBitmap(resources, resId, newScale, baseImageSize, isSaveBitmap);
        }
    }

    /**
     * Return width of the dpi-based "ic_na" image.
     *
     * @return image width in pixels
     */
    private int getDpiImageSize(Context context) {

        BitmapFactory.Options options = null;
        String id;
        int resId;

        //detect resolution name
        id = getDpiResourceName(context, "ic_na");

        resId = resources.getIdentifier(id, "drawable", "com.privara.client");

        options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated just to learn the width.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        // If the resource is missing, outWidth stays at its unset value and getScaleFactor divides
        // by it.
        return options.outWidth;
    }

    /**
     * Return width of the dpi-based "ic_sun" image.
     *
     * @return image width in pixels
     */
    private int getDpiImageSizeSmall(Context context) {

        BitmapFactory.Options options = null;
        String id;
        int resId;

        //detect resolution name
        id = getDpiResourceName(context, "ic_sun");

        resId = resources.getIdentifier(id, "drawable", "com.privara.client");

        options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resId, options);

        return options.outWidth;
    }

    /**
     * Checks if bitmaps need to be scaled down by 75% (for 120 and 240 dpi).
     *
     * @param context
     * @return true if scaling down is required
     */
    private boolean scaleDownRequired(Context context){

        boolean result = false;

        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;

        if(densityDpi == DisplayMetrics.DENSITY_LOW || densityDpi == DisplayMetrics.DENSITY_HIGH){
            result = true;
        }

        return result;
    }

    /**
     * Compose internal drawable name according to dpi
     *
     * @param imageBaseName - name of base resource, starting with "ic_"
     * @return dpi-specific resource name
     */
    private String getDpiResourceName(Context context, String imageBaseName){
        String result;
        //get density dpi for device
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getMetrics(metrics);

        int densityDpi = metrics.densityDpi;

        if(densityDpi == DisplayMetrics.DENSITY_MEDIUM || densityDpi == DisplayMetrics.DENSITY_LOW) {

            // substring(2) keeps the underscore: "ic_sun" becomes "ic_mdpi_sun".
            result = "ic_mdpi" + imageBaseName.substring(2);

            //for 120 and 160 MDPI drawable resources are used
        } else {

            //for other densities XHDPI resources are used
            result = "ic_xhdpi" + imageBaseName.substring(2);
        }

        return result;
    }

}
