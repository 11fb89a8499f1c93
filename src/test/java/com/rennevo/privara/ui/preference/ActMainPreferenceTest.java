package com.rennevo.privara.ui.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.data.LocationInfo;
import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.widget.PrivaraWidgetSmall;
import com.rennevo.privara.widget.WidgetConfigurationActivity_21;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class, qualifiers = "w360dp-h640dp")
public class ActMainPreferenceTest {

	/**
	 * DOTALL lets a Cyrillic letter on any line of a multi-line text match.
	 */
	private static final Pattern CYRILLIC = Pattern.compile(".*\\p{IsCyrillic}.*", Pattern.DOTALL);

	@Test
	public void newUnitsAndLanguageReachTheMainScreenAndWidgets() throws Exception {
		WeatherServiceStub.start();
		StartApp.device();
		MainScreen2 main = Robolectric.buildActivity(MainScreen2.class).setup().get();
		// Waits up to 30 s for the first update from the weather service stub.
		StartApp.runUntil(() -> StartApp.shown(main).contains("Updated"), 30000);
		// A home-screen widget, placed as a launcher places it: an id, then its configuration screen.
		AppWidgetManager widgets = AppWidgetManager.getInstance(main);
		// The id is created first, as a launcher does, and the configuration screen receives it in
		// its intent.
		int id = shadowOf(widgets).createWidget(PrivaraWidgetSmall.class, R.layout.widget_main_21);
		Robolectric.buildActivity(WidgetConfigurationActivity_21.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get()
				.findViewById(R.id.buttonAddWidget).performClick();
		// The widget is ready once it shows the city.
		StartApp.runUntil(() -> text(shadowOf(widgets).getViewFor(id), R.id.text_city).equals("Northport"), 15000);
		// Readings taken in the starting units, before the settings change.
		int celsius = number(text(main, R.id.text_selected_temperature));
		int mmHg = number(text(main, R.id.text_selected_pressure));
		int mps = number(text(main, R.id.text_selected_wind));

		main.findViewById(R.id.imbPreference).performClick();
		// The same request starts the settings screen, so its result can be handed back to the
		// main screen below.
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		ActMainPreference settings = Robolectric.buildActivity(ActMainPreference.class, request).setup().get();
		choose(settings, R.string.pref_key_temperature, "°F");
		choose(settings, R.string.pref_key_distance, "miles");
		choose(settings, R.string.pref_key_pressure, "inHg");
		choose(settings, R.string.pref_key_windspeed, "mph");
		choose(settings, R.string.pref_key_language, "Русский");
		settings.onBackPressed();
		assertTrue(shadowOf(settings).getResultIntent().getBooleanExtra("DATA_CHANGED", false));
		// Delivers the result the way the system would on return.
		shadowOf(main).receiveResult(request, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());

		StartApp.runUntil(() -> CYRILLIC.matcher(text(main, R.id.text_selected_weather_desc)).matches()
				&& CYRILLIC.matcher(text(shadowOf(widgets).getViewFor(id), R.id.text_weather_desc)).matches(), 30000);
		// Worked from the shown, already rounded reading, e.g. 20 gives 68 °F.
		int fahrenheit = (int) Math.round(celsius * 1.8 + 32);
		assertEquals(CommonUtils.tempToStr(fahrenheit) + " °F", text(main, R.id.text_selected_temperature));
		// 25.4 mm to the inch, e.g. 760 mmHg gives 30 inHg. The two spaces are a plain space and a
		// thin space, as text() returns them.
		assertEquals(Math.round(mmHg / 25.4) + "  inHg", text(main, R.id.text_selected_pressure));
		// The wind text runs on past the unit, so only its start is compared. 1 mph is 0.44704
		// m/s, e.g. 5 gives 11.
		assertTrue(text(main, R.id.text_selected_wind), text(main, R.id.text_selected_wind).startsWith(Math.round(mps / 0.44704) + "  mph"));
		// Dates that the app formats in its language, and texts that the weather service sends in it
		assertTrue(CYRILLIC.matcher(text(main, R.id.text_selected_date)).matches());
		View widget = shadowOf(widgets).getViewFor(id);
		assertEquals(CommonUtils.tempToStr(fahrenheit), text(widget, R.id.text_temerature));
		assertTrue(CYRILLIC.matcher(text(widget, R.id.text_date)).matches());

		// Distances of the places found near the device
		main.findViewById(R.id.button_location).performClick();
		ListView found = main.findViewById(R.id.list_locations);
		// Row 1 must be a place before it is read.
		StartApp.runUntil(() -> found.getAdapter().getCount() > 1 && found.getAdapter().getItem(1) instanceof LocationInfo, 15000);
		LocationInfo near = (LocationInfo) found.getAdapter().getItem(1);
		// Divided by 1.609344 km per mile and truncated, e.g. 10 gives 6 miles.
		assertEquals((int) (near.getDistance() / 1.609344) + " miles", text(found.getAdapter().getView(1, null, found), R.id.text_distance));
	}

	/** Taps the list's row and then the entry with the given label in its dialog. */
	static void choose(PreferenceActivity activity, int key, String label) {
		ListPreference list = (ListPreference) activity.findPreference(activity.getString(key));
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are matched by identity to find the preference's position in the list.
			if (rows.getItem(i) == list) activity.getListView().performItemClick(null, i, i);
		}
		// The dialog only attaches once frames have run.
		frames();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		for (int i = 0; i < list.getEntries().length; i++) {
			if (list.getEntries()[i].equals(label)) dialog.getListView().performItemClick(null, i, i);
		}
		frames();
		// The summary shows the chosen label once the choice is stored.
		assertEquals(label, list.getSummary());
	}

	/** Lets the window draw its frames, as the dialogs attach and dismiss themselves on those. */
	static void frames() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	static String text(Activity activity, int id) {
		return text(activity.getWindow().getDecorView(), id);
	}

	/** The view's text, with the thin spaces that the app puts before units as plain ones. */
	static String text(View root, int id) {
		// U+2009 is the thin space.
		return ((TextView) root.findViewById(id)).getText().toString().replace('\u2009', ' ');
	}

	/** The first whole number in the text. */
	static int number(String text) {
		// A leading plus is dropped and a minus kept, e.g. "+12 °C" gives 12.
		Matcher m = Pattern.compile("-?\\d+").matcher(text.replace("+", ""));
		// The text is the failure message, so a miss shows what was read.
		assertTrue(text, m.find());
		return Integer.parseInt(m.group());
	}
}
