package com.rennevo.privara.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Hashtable;
import java.util.Iterator;

import ru.privara.gmlog.GMLog;

public class WeatherImageCacher {
	
	/**
	 * The key is the image code plus the dp height. For example, "SCRN" at 48 gives "SCRN_48".
	 */
	private Hashtable<String, Bitmap> mCache = new Hashtable<String, Bitmap>();

	public void clear() {
		Iterator<String> it = mCache.keySet().iterator();
		while (it.hasNext()) {
			Bitmap b = mCache.get(it.next());
			// Every cached bitmap is recycled. Callers still holding one must not draw it after
			// clear().
			b.recycle();
		}
		mCache.clear();
	}

	public boolean isImageCached(String imageCode, int dpHeight) {
		String key = imageCode + "_" + dpHeight;
		return mCache.containsKey(key);
	}
	
	/**
	 * Получение такого Bitmap-а.
	 * TODO неплохо бы как-то ограничить размер ключа
	 * @param imageCode код изображения.
	 * @param dpHeight высота изображения в dp.
	 * @return
	 */
	private Bitmap getBitmap(Context context, String imageCode, int dpHeight) {
		// TODO возможно всётаки первая итерация - без кеша т.к. весьма всё быстро.
		// Второй - с кешем.
		
		// Добавляется высота.
		String key = imageCode + "_" + dpHeight;
		
		// Если такой битмап уже был рисован, то не рисуем - отдаём из кеша.
		if (mCache.containsKey(key)) {
			// The same Bitmap instance is handed to every caller, so callers must not recycle or
			// change it.
			return mCache.get(key);
		}
		
		Bitmap result = WeatherImageBuilder.getImageFromCode(context, imageCode, dpHeight);
		// Null results are not cached, so a failed build is retried on the next call.
		if (result != null) {
			mCache.put(key, result);
		}
		GMLog.send_i("CashCash", String.format("Cash = %s, %s", mCache.size(), key));
		return result;
	}
	
	
	/**
	 * Получение иконки с помощью кеша. Это собственно основной метод.
	 * @param context
	 * @param imageCode код изображения
	 * @param dpHeight высота изображения в dp.
	 * @return
	 */
	public Bitmap getImageFromWeather(Context context, String imageCode, int dpHeight) {
		return getBitmap(context, imageCode, dpHeight);
	}
	
	
	private WeatherImageCacher() {}
	
	public static WeatherImageCacher getInstance() {
		// The holder class makes the single instance be created on first use, and class
		// initialization makes that creation thread-safe.
		return SingletonHolder.instance;
	}
	
	private static class SingletonHolder {
		private static final WeatherImageCacher instance = new WeatherImageCacher();
	}

}
