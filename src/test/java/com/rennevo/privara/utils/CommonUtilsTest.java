package com.rennevo.privara.utils;

import com.rennevo.privara.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;

/** The unit conversions that every screen and widget shows its values through. */
@RunWith(HostRunner.class)
public class CommonUtilsTest {

	@Test
	public void valuesFollowTheChosenUnits() {
		PreferencesManager.setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT);
		assertEquals(68, CommonUtils.convertTemperature(20));
		assertEquals(-40, CommonUtils.convertTemperature(-40));
		assertEquals("−40", CommonUtils.tempToStr(-40));

		PreferencesManager.setPressureUnits(PreferencesManager.PRESSURE_UNITS_INHG);
		assertEquals(29.9, CommonUtils.convertPressure(760), 1e-9);
		PreferencesManager.setPressureUnits(PreferencesManager.PRESSURE_UNITS_KPA);
		assertEquals(1013, CommonUtils.convertPressure(760), 1e-9);
		PreferencesManager.setPressureUnits(PreferencesManager.PRESSURE_UNITS_ATM);
		assertEquals(1.0, CommonUtils.convertPressure(760), 1e-9);

		PreferencesManager.setSpeedUnits(PreferencesManager.SPEED_UNITS_MPH);
		assertEquals(11.2, CommonUtils.convertSpeed(5), 1e-9);
		PreferencesManager.setSpeedUnits(PreferencesManager.SPEED_UNITS_KMH);
		assertEquals(18.0, CommonUtils.convertSpeed(5), 1e-9);
		PreferencesManager.setSpeedUnits(PreferencesManager.SPEED_UNITS_KN);
		assertEquals(9.7, CommonUtils.convertSpeed(5), 1e-9);
		PreferencesManager.setSpeedUnits(PreferencesManager.SPEED_UNITS_MPS);
		assertEquals(5.0, CommonUtils.convertSpeed(5), 1e-9);
	}
}
