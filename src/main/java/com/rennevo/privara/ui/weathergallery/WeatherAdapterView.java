package com.rennevo.privara.ui.weathergallery;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter view of the weather forecast, as {@link WeatherGallery} is. It names the listeners
 * that the gallery tells of selections, clicks and flings. T is the type of its adapter.
 */
public interface WeatherAdapterView<T extends Adapter> {

	/**
	 * Told when the selected item changes or settles, with the item's position.
	 */
	public interface OnItemSelectedListener {
		void onItemSelected(WeatherAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(WeatherAdapterView<?> parent);
	}

	/**
	 * Told when an item is tapped.
	 */
	public interface OnItemClickListener {
		void onItemClick(WeatherAdapterView<?> parent, View view, int position, long id);
	}

	/**
	 * Told when the user flings the gallery, and when the gallery comes to rest on an item. The
	 * rest is told after onItemSelected, so the selected position is known by then.
	 */
	public interface OnFlingListener {
		/**
		 * @param direction 1 when the fling moves towards later items, -1 towards earlier ones.
		 */
		void onFling(int direction);

		void onFlingFinished();
	}
}
