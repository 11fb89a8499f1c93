package com.rennevo.privara.utils;

import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Iterator;

/**
 * Keeps the scaled skin bitmaps that ImageUtils.getScaledBitmap is asked to save, by key.
 */
public class BitmapCacher {

	private Hashtable<String, Bitmap> mCache = new Hashtable<String, Bitmap>();

	public void clearCache() {
		Iterator<String> it = mCache.keySet().iterator();
		while (it.hasNext()) {
			// Callers still holding a cached bitmap must not draw it after clearCache().
			mCache.get(it.next()).recycle();
		}
		mCache.clear();
	}

	Bitmap getBitmap(String key) {
		return mCache.get(key);
	}

	void putBitmap(String key, Bitmap bitmap) {
		mCache.put(key, bitmap);
	}

	private BitmapCacher() {}

	public static BitmapCacher getInstance() {
		return SingletonHolder.instance;
	}

	private static class SingletonHolder {
		private static final BitmapCacher instance = new BitmapCacher();
	}
}
