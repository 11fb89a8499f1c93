package com.rennevo.privara.widget.edge;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.service.PrivaraInformService;
import com.rennevo.privara.utils.PreferencesManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailManager;
import com.samsung.android.sdk.look.cocktailbar.SlookCocktailProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The edge panel as the edge-screen host enables, shows, taps and disables it. */
@RunWith(HostRunner.class)
@Config(shadows = {AndroidHost.class, AndroidHost.ServiceIntents.class})
public class PrivaraWidgetEdgeTest {

	// The id the edge host gives the panel. Enabling, reading views and disabling must all use the
	// same id.
	private static final int PANEL = 7;

	@Test
	public void edgePanelShowsTheTemperatureAtTheCurrentPosition() throws Exception {
		WeatherServiceStub.start();
		StartApp.device();
		Application app = RuntimeEnvironment.getApplication();
		SlookCocktailManager host = SlookCocktailManager.getInstance(app);
		ComponentName edge = new ComponentName(app, PrivaraWidgetEdge.class);

		// The enable broadcast is addressed to the edge provider component.
		app.sendBroadcast(new Intent(SlookCocktailProvider.ACTION_ENABLED).setComponent(edge).putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_ID, PANEL));
		// Drawn for the city that GMLocationService finds near the device: Northport.
		StartApp.runUntil(() -> PreferencesManager.isWidgetInList(PrivaraWidgetEdge.WIDGET_EDGE_ID)
				&& PreferencesManager.readWidgetData(PrivaraWidgetEdge.WIDGET_EDGE_ID).getKnownLocationId() == 4368, 10000);
		View panel = panel(app, host);
		LocationWeatherInfo forecast = PreferencesManager.readForecastDataForLocation(4368);
		int index = forecast.getActualWeatherIndexWidget();
		// The same choice of entry that widgets make: a forecast entry if one applies, or else the
		// current weather.
		WeatherInfo now = index >= 0 ? (WeatherInfo) forecast.getForecast().get(index) : forecast.getActualWeather();
		// The panel's background colour follows the shown temperature.
		assertEquals(PrivaraInformService.getTemperatureColor(now.getTemperature()),
				((ColorDrawable) panel.findViewById(R.id.text_background_port).getBackground()).getColor());
		// Celsius is the default unit.
		assertEquals("°C", ((TextView) panel.findViewById(R.id.text_unit_thermo)).getText().toString());
		// Runs in a new process before reading the stored time of the first drawing.
		StartApp.device();
		long drawn = PreferencesManager.readWidgetData(PrivaraWidgetEdge.WIDGET_EDGE_ID).getUpdateTimestamp().getTime();

		// The user switches to Fahrenheit; a tap on the unit label redraws the panel.
		PreferencesManager.setTemperatureUnits(PreferencesManager.TEMPERATURE_UNITS_FAHRENHEIT);
		// The unit was changed in preferences only. The tap is what makes the panel redraw with
		// it.
		panel.findViewById(R.id.text_unit_thermo).performClick();
		// The panel is re-read from the host on every check, since each redraw replaces its views.
		StartApp.runUntil(() -> "°F".equals(((TextView) panel(app, host).findViewById(R.id.text_unit_thermo)).getText().toString()), 5000);
		assertEquals("°F", ((TextView) panel(app, host).findViewById(R.id.text_unit_thermo)).getText().toString());
		// The time of each drawing is kept, in a new process too.
		StartApp.device();
		// Must be strictly later than the first drawing, and must be read from stored data.
		assertTrue(PreferencesManager.readWidgetData(PrivaraWidgetEdge.WIDGET_EDGE_ID).getUpdateTimestamp().getTime() > drawn);

		app.sendBroadcast(new Intent(SlookCocktailProvider.ACTION_DISABLED).setComponent(edge).putExtra(SlookCocktailProvider.EXTRA_COCKTAIL_ID, PANEL));
		AndroidHost.idle();
		// Disabling removes both the panel's views and the stored widget data.
		assertNull(host.getCocktailViews(PANEL));
		assertNull(PreferencesManager.readWidgetData(PrivaraWidgetEdge.WIDGET_EDGE_ID));
	}

	/** The panel as the edge screen draws it from the last views the app gave. */
	private static View panel(Application app, SlookCocktailManager host) {
		// Fails at once if the host holds no views for the panel.
		RemoteViews views = host.getCocktailViews(PANEL);
		assertNotNull(views);
		// Inflates the views into a fresh parent, as the edge screen would.
		return views.apply(app, new FrameLayout(app));
	}
}
