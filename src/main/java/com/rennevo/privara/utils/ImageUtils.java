package com.rennevo.privara.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

	public static Bitmap getScaledBitmap(Resources resources, int resId, float scale) {
		return getScaledBitmap(resources, resId, scale, 1, false);
	}

	/**
	 * Decodes the drawable and scales it. A baseImageSize below 1 then crops the picture to that
	 * part of its width and height, from the top left corner that the icon layers are drawn from.
	 * With save set the result is kept in BitmapCacher and handed out again, so callers must not
	 * change or recycle it. Returns null for a missing drawable.
	 */
	public static Bitmap getScaledBitmap(Resources resources, int resId, float scale, float baseImageSize, boolean save) {
		String key = resId + "_" + scale + "_" + baseImageSize;
		Bitmap result = save ? BitmapCacher.getInstance().getBitmap(key) : null;
		if (result != null) return result;

		Bitmap source = BitmapFactory.decodeResource(resources, resId);
		if (source == null) return null;
		int width = Math.max(1, Math.round(source.getWidth() * scale));
		int height = Math.max(1, Math.round(source.getHeight() * scale));
		result = Bitmap.createScaledBitmap(source, width, height, true);
		if (baseImageSize < 1) {
			result = Bitmap.createBitmap(result, 0, 0, Math.max(1, Math.round(width * baseImageSize)), Math.max(1, Math.round(height * baseImageSize)));
		}
		if (save) BitmapCacher.getInstance().putBitmap(key, result);
		return result;
	}

	/**
	 * Decodes the picked picture (a URI string) no wider than width, turned upright as its EXIF
	 * orientation says. Returns null when the picture cannot be read.
	 */
	public static Bitmap loadBackgroundImageFromGallery(Context context, String path, int width) {
		Uri uri = Uri.parse(path);
		int degrees;
		switch (JpegExifInterface.getImageOrientation(uri.getPath())) {
			case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
			case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
			case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
			default: degrees = 0; break;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decode(context, uri, options);
			// width of the upright picture
			int sourceWidth = (degrees % 180 == 0) ? options.outWidth : options.outHeight;
			if (sourceWidth <= 0) return null;

			// Halved while the picture stays at least as wide as needed; the rest is scaled below.
			options.inJustDecodeBounds = false;
			options.inSampleSize = 1;
			while (sourceWidth / (options.inSampleSize * 2) >= width) options.inSampleSize *= 2;
			Bitmap bitmap = decode(context, uri, options);
			if (bitmap == null) return null;

			float scale = Math.min(1f, (float) width / ((degrees % 180 == 0) ? bitmap.getWidth() : bitmap.getHeight()));
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			matrix.postRotate(degrees);
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		} catch (IOException | SecurityException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
