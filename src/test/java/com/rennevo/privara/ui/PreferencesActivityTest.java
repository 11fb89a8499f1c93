package com.rennevo.privara.ui;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class PreferencesActivityTest {

	@Test
	public void togglesStoreTheSettingsBesideVersionAndLogo() throws Exception {
		PreferencesActivity screen = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Tied to the build's version name, so this needs updating whenever that changes.
		assertEquals("1.1.6", ((TextView) screen.findViewById(R.id.tvVersionName)).getText().toString());
		ImageView logo = screen.findViewById(R.id.img_Logo);
		assertTrue(logo.isShown());
		assertNotNull(logo.getDrawable());
		logo.performClick();
		// Tapping the logo is expected to start a view intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());

		// Each toggle is tapped once, and the asserts below expect each setting to end on the unit
		// or language its id names.
		for (int id : new int[] {R.id.toggleButtonFahrenheit, R.id.toggleButtonMiles, R.id.toggleButtonKph,
				R.id.toggleButtonkPa, R.id.toggleButtonRussian}) {
			screen.findViewById(id).performClick();
		}
		// The screen is left by the back key. The asserts check that this finishes it and flags
		// DATA_CHANGED in its result.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(screen.isFinishing());
		assertTrue(shadowOf(screen).getResultIntent().getBooleanExtra("DATA_CHANGED", false));
		// The settings are saved by the time the caller gets the result.
		assertEquals(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT, PreferencesManager.getTemperatureUnits());
		assertEquals(PreferencesManager.DISTANCE_UNITS_MILES, PreferencesManager.getDistanceUnits());
		assertEquals(PreferencesManager.SPEED_UNITS_KMH, PreferencesManager.getSpeedUnits());
		assertEquals(PreferencesManager.PRESSURE_UNITS_KPA, PreferencesManager.getPressureUnits());
		assertEquals(PreferencesManager.LANGUAGE_CODE_RU, PreferencesManager.getLanguageCode());
	}
}
