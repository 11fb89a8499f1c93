package com.rennevo.privara.utils;

import android.content.Context;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class CommonUtilsTest {

	/** Each unit code of PreferencesManager converts the service's values (°C, mmHg, m/s) by its own unit. */
	@Test
	public void everyUnitCodeConvertsByItsUnit() {
		// The service gives Celsius, so with the Celsius code the value passes through unchanged.
		PreferencesManager.setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS_CELSIUS);
		assertEquals(-5, CommonUtils.convertTemperature(-5));
		PreferencesManager.setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT);
		// -5 °C is -5 × 9/5 + 32 = 23 °F.
		assertEquals(23, CommonUtils.convertTemperature(-5));
		// -40 is the same in both scales, so this checks only the sign character: a typographic
		// minus, not an ASCII hyphen.
		assertEquals("−40", CommonUtils.tempToStr(-40));

		// Each row is {value in mmHg, expected result for the code at that index}. With a delta of
		// 0.001, results must come back rounded, e.g. 760 as 29.9 and not 29.92.
		double[][] pressure = {{760, 760}, {760, 29.9}, {760, 1013}, {760, 1.0}};
		for (int code = 0; code < pressure.length; code++) {
			PreferencesManager.setPressureUnits(code);
			assertEquals("pressure code " + code, pressure[code][1], CommonUtils.convertPressure((int) pressure[code][0]), 0.001);
		}
		// 10 m/s is 22.4 mph, 36 km/h and 19.4 kn.
		double[] speed = {10, 22.4, 36, 19.4};
		for (int code = 0; code < speed.length; code++) {
			PreferencesManager.setSpeedUnits(code);
			assertEquals("speed code " + code, speed[code], CommonUtils.convertSpeed(10), 0.001);
		}
	}

	/** Counts ending in 11 take the plural like 11 itself, and zero degrees has its own colour. */
	@Test
	public void wordsAndColoursFollowTheCount() {
		Context context = RuntimeEnvironment.getApplication();
		// 111 ends in 11, so it must take the plural form, not the form used for counts ending in
		// 1.
		assertEquals("minutes", CommonUtils.getMinutesString(context, 111));
		assertEquals("hours", CommonUtils.getHoursString(context, 111));
		assertEquals("days", CommonUtils.getDaysString(context, 111));
		PreferencesManager.setDistanceUnits(0);
		assertEquals("miles", CommonUtils.getDistanceUnitByValue(context.getResources(), 111));
		assertEquals(context.getResources().getColor(R.color.temp_zero), CommonUtils.getColorForTemp(context, 0));
	}
}
