package com.rennevo.privara.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Calendar;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that widget updates rest on. */
@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class PrivaraInformServiceTest {

	@Test
	public void widgetUpdatesFetchALocationAtMostEveryFiveMinutes() throws Exception {
		WeatherServiceStub.start();
		StartApp.device();
		// Registered, as the first start or a widget's configuration leaves the app.
		PrivaraServer.initialize(RuntimeEnvironment.getApplication(), "1.1.6");
		PrivaraServer.registerApp();
		// On the first call nothing is stored yet, so no stamp is set. Any fetch then gives a time
		// that differs from it.
		assertTrue(fetchedAfterStamp(-60));
		// 4 minutes back is within the five minutes, so nothing is fetched.
		assertFalse(fetchedAfterStamp(-4));
		// 6 minutes back is past the five minutes, so it is fetched.
		assertTrue(fetchedAfterStamp(-6));
		// A stamp that lies ahead (the clock was set back) counts by its distance too.
		assertTrue(fetchedAfterStamp(6));
	}

	/** Dates the stored Northport forecast the given minutes from now, redraws its widgets, and tells whether it was fetched anew. */
	private static boolean fetchedAfterStamp(int minutes) {
		Context context = RuntimeEnvironment.getApplication();
		Calendar stamp = Calendar.getInstance();
		stamp.add(Calendar.MINUTE, minutes);
		// Null before the first fetch. No stamp can be set then.
		if (PreferencesManager.readForecastDataForLocation(4368) != null)
			PreferencesManager.readForecastDataForLocation(4368).setUpdateTime(stamp);
		ArrayList<Integer> locations = new ArrayList<Integer>();
		locations.add(4368);
		// What GMLocationService hands back for the widgets that follow the current position.
		PrivaraInformService.enqueueWork(context, new Intent(context, PrivaraInformService.class)
				.setAction(PrivaraInformService.MSG_UPDATE_WIDGET_AFTER_SEARCH_LOCATION)
				.putIntegerArrayListExtra(PrivaraInformService.ARG_WIDGET_LOCATIONS_LIST, locations));
		// Runs the queued work and any services it starts, until nothing is left.
		AndroidHost.idle();
		// The stored time changes only when the forecast is fetched again.
		return !PreferencesManager.readForecastDataForLocation(4368).getUpdateTime().equals(stamp);
	}

	@Test
	public void temperatureColoursFollowTheScale() {
		// A mark, and beyond either end.
		assertEquals(0xffff0000, PrivaraInformService.getTemperatureColor(40));
		assertEquals(0xffff0000, PrivaraInformService.getTemperatureColor(55));
		assertEquals(0xff5600af, PrivaraInformService.getTemperatureColor(-41));
		// Between two marks each channel moves by whole steps a degree: 15 lies half way from 10 to 20.
		assertEquals(Color.rgb(104 + 15 * 5, 217, 16 - 5), PrivaraInformService.getTemperatureColor(15));
	}
}
