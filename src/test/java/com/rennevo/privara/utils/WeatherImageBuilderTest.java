package com.rennevo.privara.utils;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.WeatherInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class WeatherImageBuilderTest {

	/** A forecast's weather is found by its time, told by any Date of that time. */
	@Test
	public void forecastIsFoundByAnEqualTime() {
		WeatherInfo rain = new WeatherInfo();
		rain.setTime(new Date(1700000000000L));
		rain.setClouds(2);
		rain.setPrecipitationType(1);
		rain.setPrecipitation(1);
		LocationWeatherInfo info = new LocationWeatherInfo();
		info.addForecast(rain);
		// A distinct Date with the same millis, so the lookup must compare times by value, not by
		// identity.
		Date time = new Date(1700000000000L);
		// Night (no sun data), clouds, rain, no storm.
		assertEquals("MCRN", WeatherImageBuilder.getImageCodeFromWeather(info, time));
		assertNotNull(new WeatherImageBuilder().getImageFromWeather(RuntimeEnvironment.getApplication(), info, time, 48, 1));
	}
}
