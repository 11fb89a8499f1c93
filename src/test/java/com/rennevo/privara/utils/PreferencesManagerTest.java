package com.rennevo.privara.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.ui.preference.ActMainPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class PreferencesManagerTest {

	@Test
	public void unitCodesAreStoredAndReadBackBySettings() {
		// Never chosen: the resource defaults are read and kept.
		SharedPreferences stored = RuntimeEnvironment.getApplication()
				.getSharedPreferences(PreferencesManager.PREFS_ID, Context.MODE_PRIVATE);
		// With nothing stored, reading returns the resource default and also writes it. The next
		// line checks the raw preferences, where -1 means absent.
		assertEquals(PreferencesManager.DISTANCE_UNITS_KILOMETERS, PreferencesManager.getDistanceUnits());
		assertEquals(PreferencesManager.DISTANCE_UNITS_KILOMETERS, stored.getInt(PreferencesManager.DISTANCE_UNITS_ID, -1));
		assertEquals(PreferencesManager.SPEED_UNITS_MPS, PreferencesManager.getSpeedUnits());
		assertEquals(PreferencesManager.SPEED_UNITS_MPS, stored.getInt(PreferencesManager.SPEED_UNITS_ID, -1));

		PreferencesManager.setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT);
		PreferencesManager.setDistanceUnits(PreferencesManager.DISTANCE_UNITS_MILES);
		PreferencesManager.setPressureUnits(PreferencesManager.PRESSURE_UNITS_ATM);
		PreferencesManager.setSpeedUnits(PreferencesManager.SPEED_UNITS_KN);
		// Setting the language also changes the process's default Locale.
		PreferencesManager.setLanguage(PreferencesManager.LANGUAGE_CODE_UK);
		// Ukrainian is "uk" as a locale and "ua" in the weather service's URLs.
		assertEquals("uk", Locale.getDefault().getLanguage());
		assertEquals("ua", PreferencesManager.getLanguageForURL());
		// An unknown code keeps the language.
		PreferencesManager.setLanguage(7);
		assertEquals(PreferencesManager.LANGUAGE_CODE_UK, PreferencesManager.getLanguageCode());

		// The settings screen is built after the codes are set, so its summaries must show the
		// chosen units.
		ActMainPreference settings = Robolectric.buildActivity(ActMainPreference.class).setup().get();
		assertEquals("°F", summary(settings, R.string.pref_key_temperature));
		assertEquals("miles", summary(settings, R.string.pref_key_distance));
		assertEquals("atm", summary(settings, R.string.pref_key_pressure));
		assertEquals("kn", summary(settings, R.string.pref_key_windspeed));
		assertEquals("Українська", summary(settings, R.string.pref_key_language));
	}

	/** A saved location that is also the current position changes in both, in a process just started too. */
	@Test
	public void updatingASavedLocationUpdatesTheCurrentPositionToo() throws Exception {
		PreferencesManager.setCurrentLocation(northport());
		PreferencesManager.setEnableCurrentLocation(true);
		// A separate object for the same location, so the update cannot reach the current position
		// through a shared reference.
		SelectedLocation saved = northport();
		PreferencesManager.addSelectedLocation(saved);
		// From here on the update runs in a process just started and works from stored state only.
		StartApp.device();
		saved.setBackground("content://media/1");
		PreferencesManager.updateSelectedLocation(saved);
		assertEquals("content://media/1", PreferencesManager.getCurrentLocation().getBackground());
	}

	/**
	 * Every call builds a new object with the same id and name.
	 */
	static SelectedLocation northport() {
		SelectedLocation location = new SelectedLocation();
		location.setLocationId(4368);
		location.setLocationName("Northport");
		location.setRegion("Exampleland");
		return location;
	}

	static String summary(ActMainPreference settings, int key) {
		return settings.findPreference(settings.getString(key)).getSummary().toString();
	}
}
