package com.rennevo.privara.ui;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ImageView;

import com.privara.client.R;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.WeatherDisplayInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.ui.weathergallery.WeatherGallery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** How a screen builds its hours and days strips from a location's forecast. */
@RunWith(HostRunner.class)
public class WeatherInfoViewTest {

	@Test
	public void hoursRunToTheFirstShortDayAndDaysTakeEachDaysDaytime() {
		// From tomorrow on: two days of night, morning, day and evening, then two of night and day.
		LocationWeatherInfo info = new LocationWeatherInfo();
		// Hours of the entries on each day. The last two days have only night and day.
		int[][] days = {{3, 9, 15, 21}, {3, 9, 15, 21}, {3, 15}, {3, 15}};
		for (int d = 0; d < days.length; d++) {
			for (int hour : days[d]) {
				Calendar time = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				// Day offsets start at 1, so every entry lies in the future.
				time.add(Calendar.DAY_OF_YEAR, d + 1);
				time.set(Calendar.HOUR_OF_DAY, hour);
				time.set(Calendar.MINUTE, 0);
				WeatherInfo w = new WeatherInfo();
				w.setTime(time.getTime());
				// Time-of-day codes in the order night, morning, day, evening, matching 3, 9, 15
				// and 21 o'clock.
				w.setTimeOfDay(hour == 3 ? 0 : hour == 9 ? 1 : hour == 15 ? 2 : 3);
				// The temperature records which entry it is, e.g. the second day (d = 1) at 21
				// o'clock gives 31.
				w.setTemperature(d * 10 + hour);
				w.setFullDesc("Clear");
				w.setShortDesc("Clear");
				info.addForecast(w);
			}
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeatherInfoView view = new WeatherInfoView(activity, null);
		Adapter strip = ((WeatherGallery) view.findViewById(R.id.gallery_forecast)).getAdapter();

		view.setForecastData(activity, 1, info, false, WeatherInfoView.VIEW_MODE_HOURS);
		// The first two days' eight entries, then the logo cell.
		assertEquals(9, strip.getCount());
		// The eighth entry is the second day's evening. The hours stop before the third day, which
		// has only two entries.
		assertEquals(10 + 21, item(strip, 7).getmWeatherInfo().getTemperature());

		view.setForecastData(activity, 1, info, false, WeatherInfoView.VIEW_MODE_DAYS);
		// Four combined days, then the logo cell.
		assertEquals(5, strip.getCount());
		for (int d = 0; d < 4; d++) {
			WeatherDisplayInfo day = item(strip, d);
			assertTrue(day.isCombined());
			// The first info is the day's 15 o'clock entry and the second is its 3 o'clock one,
			// e.g. d = 2 gives 35 and 23.
			assertEquals(d * 10 + 15, day.getmWeatherInfo().getTemperature());
			assertEquals(d * 10 + 3, day.getmWeatherInfo2().getTemperature());
		}

		// Laid out, the days strip draws each cell's picture, though this forecast has no sun info.
		activity.setContentView(view);
		View screen = activity.getWindow().getDecorView();
		layOut(screen);
		view.setWeatherGalleryVisibleItems(4);
		// A second layout pass after the visible item count changes, so the gallery's children are
		// laid out for it.
		layOut(screen);
		ViewGroup gallery = view.findViewById(R.id.gallery_forecast);
		assertNotNull(((ImageView) gallery.getChildAt(0).findViewById(R.id.image_weather_view)).getDrawable());
	}

	@Test
	public void aRemovedScreenLeavesTheOthersNoDataPictureWhole() {
		// A forecast whose only entry is past: both screens show that there is no data.
		LocationWeatherInfo info = new LocationWeatherInfo();
		WeatherInfo w = new WeatherInfo();
		// One day before now, so no entry is current.
		w.setTime(new Date(System.currentTimeMillis() - 86400000L));
		info.addForecast(w);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		WeatherInfoView removed = new WeatherInfoView(activity, null), kept = new WeatherInfoView(activity, null);
		removed.setForecastData(activity, 1, info, false, WeatherInfoView.VIEW_MODE_HOURS);
		kept.setForecastData(activity, 2, info, false, WeatherInfoView.VIEW_MODE_HOURS);
		// Recycling the removed view's images must leave the bitmap the kept view shows
		// unrecycled.
		removed.recycleImages();
		ImageView image = kept.findViewById(R.id.image_selected_weather_view);
		assertFalse(((BitmapDrawable) image.getDrawable()).getBitmap().isRecycled());
	}

	private static void layOut(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 360, 640);
	}

	private static WeatherDisplayInfo item(Adapter adapter, int position) {
		return (WeatherDisplayInfo) adapter.getItem(position);
	}
}
