package ru.raltevio.android;

import android.content.Context;

/**
 * Screen size in pixels, sent with every banner request.
 */
class Utils {

	static int getScreenWidth(Context context) {
		// Physical pixels, not dp, taken from the current resources.
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
