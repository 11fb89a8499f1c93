package ru.raltevio.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Process-wide state shared by all banner views: the URL cache, the check of which banner media
 * the device plays, and the user id that the ad server sets as a cookie, kept in
 * SharedPreferences.
 */
class AdManager {
	private static final String PREFS_NAME = "raltevio";
	private static final String KEY_USER_ID = "luid1";
	/**
	 * Null until init has run. Every other member except the two constant checks needs init first.
	 */
	private static SharedPreferences sPrefs;
	private static boolean sMediaCheckFinished;

	/**
	 * Only the first call does anything, so the cache is loaded once and not reset by every new
	 * view.
	 */
	static synchronized void init(Context context) {
		// The null check, under this lock, makes the rest run once per process.
		if (sPrefs != null) return;
		sPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		RalteVioCacheManager.init(context);
		// No Flash player exists here and the web view animates GIFs itself, so the media check
		// has nothing to wait for.
		sMediaCheckFinished = true;
	}

	static boolean isFlashSupported() {
		return false;
	}

	static boolean isGifAnimationSupported() {
		return true;
	}

	/**
	 * Synchronized like init, so a thread that did not run init still sees the flag it set.
	 */
	static synchronized boolean isMediaCheckFinished() {
		return sMediaCheckFinished;
	}

	/**
	 * Every view runs init in its constructor, so the check is over by now; the view is told on
	 * the main thread, after the caller has returned.
	 */
	static void waitForMediaCheck(final RalteVioView view) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				view.onMediaChecked();
			}
		});
	}

	static String getUserId() {
		// Null until setUserId has stored an id.
		return sPrefs.getString(KEY_USER_ID, null);
	}

	static void setUserId(String userId) {
		// apply() writes to disk later. The new id can be read back at once.
		sPrefs.edit().putString(KEY_USER_ID, userId).apply();
	}
}
