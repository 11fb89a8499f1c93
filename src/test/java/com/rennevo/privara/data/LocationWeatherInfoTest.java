package com.rennevo.privara.data;

import com.rennevo.privara.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
public class LocationWeatherInfoTest {

	@Test
	public void aLocationWithoutWeatherPrintsAsSuch() {
		// toString prints "null" for a location with no actual weather instead of throwing.
		assertTrue(new LocationWeatherInfo().toString().contains("Actual weather:\nnull"));
	}
}
