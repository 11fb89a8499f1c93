package com.rennevo.privara.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.service.OnAlarmReceiver;
import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.PreferencesManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home-screen widgets as a launcher adds, configures, taps and deletes them, with the weather stand-in serving. */
@RunWith(HostRunner.class)
@Config(shadows = {AndroidHost.class, AndroidHost.ServiceIntents.class})
public class WidgetsTest {

	// Location ids that the weather stub serves for these cities.
	private static final int NORTHPORT = 4368, LAKESIDE = 4371, FROSTVIK = 5001;

	private Application mApp;
	private ShadowAppWidgetManager mWidgets;
	private WidgetConfigurationActivity mConfig;
	private int mId;

	@Before
	public void setUp() throws Exception {
		// Started before each test so that registration, search and forecasts are answered.
		WeatherServiceStub.start();
		StartApp.device();
		mApp = RuntimeEnvironment.getApplication();
		mWidgets = shadowOf(AppWidgetManager.getInstance(mApp));
	}

	@Test
	public void smallWidgetShowsTheCityPickedByName() throws Exception {
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		pickLocation("Lake");
		add("Lakeside");
		View widget = mWidgets.getViewFor(mId);
		WeatherInfo now = shownWeather(LAKESIDE);
		// The expected text is built the same way the widget builds it: convert the unit, then
		// format.
		assertEquals(CommonUtils.tempToStr(CommonUtils.convertTemperature(now.getTemperature())), text(widget, R.id.text_temerature));
		assertEquals(now.getFullDesc(), text(widget, R.id.text_weather_desc));
		// A day name, a comma and a day number.
		assertTrue(text(widget, R.id.text_date).matches("\\w+, \\d+"));
		// Right after an update, the refreshed field holds only whitespace.
		assertEquals("", text(widget, R.id.text_weather_refreshed).trim());
		assertNotNull(((ImageView) widget.findViewById(R.id.weather_image)).getDrawable());
		assertEquals(LAKESIDE, PreferencesManager.readWidgetData(mId).getLocationId());
	}

	@Test
	public void largeWidgetsShowTheChosenTypeAndBackground() throws Exception {
		// Four days (the default), transparent, at the city found near the current position.
		addWidget(PrivaraWidgetLarge.class, R.layout.widget_updating, WidgetConfigurationActivity_41.class);
		pickLocation(null);
		// Row 4 toggles the background. Clicked here, the widget is transparent and its background
		// image stays null.
		mConfig.getListView().performItemClick(null, 4, 4);
		add("Northport");
		View widget = mWidgets.getViewFor(mId);
		// Both the first and the fourth day show a signed or unsigned number.
		for (int day : new int[] {R.id.text_temerature_1, R.id.text_temerature_4}) assertTrue(text(widget, day).matches("[+-]?\\d+.*"));
		assertTrue(text(widget, R.id.text_date_4).length() > 0);
		assertNull(((ImageView) widget.findViewById(R.id.background)).getDrawable());

		// One day, on the dark background.
		addWidget(PrivaraWidgetLarge.class, R.layout.widget_updating, WidgetConfigurationActivity_41.class);
		pickLocation("Lake");
		// Row 3 opens the widget type list, and item 1 there is the one-day type.
		mConfig.getListView().performItemClick(null, 3, 3);
		AlertDialog types = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(types).clickOnItem(1);
		types.dismiss(); // what the list preference posts to the dialog's window, which Robolectric never attaches
		AndroidHost.idle();
		add("Lakeside");
		widget = mWidgets.getViewFor(mId);
		// The one-day layout has no view for a fourth day.
		assertNull(widget.findViewById(R.id.text_temerature_4));
		assertEquals(shownWeather(LAKESIDE).getFullDesc(), text(widget, R.id.text_weather_desc));
		assertNotNull(((ImageView) widget.findViewById(R.id.background)).getDrawable());
	}

	@Test
	public void widgetFollowsTheCurrentPosition() throws Exception {
		// The device is at Frostvik; the widget keeps "current position", as the screen offers it.
		StartApp.fix(LocationManager.GPS_PROVIDER, 69.0, 33.1, System.currentTimeMillis());
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		add("Frostvik");
		WidgetUpdateInfo stored = PreferencesManager.readWidgetData(mId);
		// -1 marks "current position". The city actually found is kept as the known id.
		assertEquals(-1, stored.getLocationId());
		assertEquals(FROSTVIK, stored.getKnownLocationId());
		assertEquals(shownWeather(FROSTVIK).getFullDesc(), text(mWidgets.getViewFor(mId), R.id.text_weather_desc));
	}

	@Test
	public void refreshTickScreenOnAndAlarmRedrawTheWidget() throws Exception {
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		pickLocation("Lake");
		add("Lakeside");

		scribble();
		mWidgets.getViewFor(mId).findViewById(R.id.text_weather_refreshed).performClick();
		assertRedrawn();

		scribble();
		// Four ticks must not redraw the widget, but the fifth does.
		for (int tick = 1; tick < 5; tick++) mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		AndroidHost.idle();
		assertEquals("", text(mWidgets.getViewFor(mId), R.id.text_city));
		mApp.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		assertRedrawn();

		scribble();
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		assertRedrawn();

		scribble();
		// Sent explicitly to the alarm receiver, as a fired alarm would be.
		mApp.sendBroadcast(new Intent(mApp, OnAlarmReceiver.class));
		assertRedrawn();
	}

	@Test
	public void tappingTheWidgetOpensTheMainScreenAtItsLocation() throws Exception {
		// Both are saved, so the main screen must open at the widget's location (Lakeside), not at
		// the first saved one.
		for (int id : new int[] {NORTHPORT, LAKESIDE}) {
			SelectedLocation saved = new SelectedLocation();
			saved.setLocationId(id);
			saved.setLocationName(id == NORTHPORT ? "Northport" : "Lakeside");
			saved.setLocationNameUser("");
			PreferencesManager.addSelectedLocation(saved);
		}
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		pickLocation("Lake");
		add("Lakeside");

		mWidgets.getViewFor(mId).findViewById(R.id.text_temerature).performClick();
		Intent open = shadowOf(mApp).getNextStartedActivity();
		assertEquals(MainScreen2.class.getName(), open.getComponent().getClassName());
		MainScreen2 main = Robolectric.buildActivity(MainScreen2.class, open).setup().get();
		TextView title = main.findViewById(R.id.text_handle);
		// The title is filled in asynchronously. The wait gives up after 10 s.
		StartApp.runUntil(() -> title.getText().length() > 0, 10000);
		assertEquals("Lakeside", title.getText().toString());
	}

	@Test
	public void deletingTheLastWidgetRemovesItsDataAndStopsTheScreenService() throws Exception {
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		pickLocation("Lake");
		add("Lakeside");
		// A screen-on receiver is registered while a configured widget exists.
		assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(mApp, PrivaraWidgetSmall.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId));
		AndroidHost.idle();
		assertNull(PreferencesManager.readWidgetData(mId));
		assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));

		// A widget whose configuration is left has no data; deleting it stops the service too.
		int left = mWidgets.createWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21);
		AndroidHost.idle();
		// Merely creating a widget registers the screen-on receiver again.
		assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
		mApp.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setComponent(new ComponentName(mApp, PrivaraWidgetSmall.class))
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, left));
		AndroidHost.idle();
		assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_ON)));
	}

	@Test
	public void anUpdateWithoutConnectionWaitsForIt() throws Exception {
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		pickLocation("Lake");
		add("Lakeside");
		ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored below.
		NetworkInfo online = cm.getActiveNetworkInfo();

		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		AndroidHost.idle();
		// An update asked for while offline sets the waiting flag instead of fetching.
		assertTrue(PreferencesManager.isWaitingForConnection());

		scribble();
		shadowOf(cm).setActiveNetworkInfo(online);
		// The connectivity broadcast runs the pending update, which redraws the widget and clears
		// the flag.
		mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertRedrawn();
		assertFalse(PreferencesManager.isWaitingForConnection());
	}

	@Test
	public void refusedRegistrationShowsTheBadSerialDialog() throws Exception {
		// A device whose registration the weather service refuses (cities.txt).
		Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "0badd0c0ffee0001");
		addWidget(PrivaraWidgetSmall.class, R.layout.widget_updating_21, WidgetConfigurationActivity_21.class);
		// Waits until the progress dialog is replaced by the next dialog.
		StartApp.runUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog), 5000);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mApp.getString(R.string.dialog_bad_serial_title), shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AndroidHost.idle();
		assertTrue(mConfig.isFinishing());
		// A refused registration leaves no hash stored.
		assertFalse(PrivaraServer.isHashPresent());
	}

	/** The launcher adds a widget of the provider and opens the provider's configuration screen for it. */
	private void addWidget(Class<? extends PrivaraWidget> provider, int initialLayout, Class<? extends WidgetConfigurationActivity> screen) {
		mId = mWidgets.createWidget(provider, initialLayout);
		// Lets the provider handle the new widget before its configuration screen opens.
		AndroidHost.idle();
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mId);
		mConfig = Robolectric.buildActivity(screen, configure).setup().get();
	}

	/** Unchecks "current position" and picks a location by name, or by the device's position when name is null. */
	private void pickLocation(String name) throws Exception {
		// Waits for the registration hash before using the configuration rows.
		StartApp.runUntil(PrivaraServer::isHashPresent, 5000);
		ListView prefs = mConfig.getListView();
		// Row 0 unchecks "current position", and row 1 then opens the location picker.
		prefs.performItemClick(null, 0, 0);
		prefs.performItemClick(null, 1, 1);
		Intent pick = shadowOf(mConfig).getNextStartedActivityForResult().intent;
		SelectLocationActivity select = Robolectric.buildActivity(SelectLocationActivity.class, pick).setup().get();
		if (name != null) {
			((EditText) select.findViewById(R.id.location_text)).setText(name);
			// Advances the main looper by one second so that the search posted after typing runs.
			shadowOf(mApp.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} else {
			select.findViewById(R.id.button_location).performClick();
		}
		ListView found = select.findViewById(R.id.locations_list);
		StartApp.runUntil(() -> found.getAdapter().getCount() > 0, 5000);
		found.performItemClick(null, 0, 0);
		// Robolectric does not deliver activity results itself, so the picker's result is handed
		// over here.
		shadowOf(mConfig).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	/** Adds the widget and waits until it shows the city. */
	private void add(String city) throws Exception {
		mConfig.findViewById(R.id.buttonAddWidget).performClick();
		// The Add button must finish the screen with RESULT_OK, which confirms the widget to the
		// launcher.
		assertTrue(mConfig.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(mConfig).getResultCode());
		// The widget is drawn asynchronously. The wait gives up after 10 s, and the assert then
		// reports the text that was shown.
		StartApp.runUntil(() -> city.equals(text(mWidgets.getViewFor(mId), R.id.text_city)), 10000);
		assertEquals(city, text(mWidgets.getViewFor(mId), R.id.text_city));
	}

	/** Blanks the city on the host's view of the (Lakeside) widget, so that a redraw shows. */
	private void scribble() {
		((TextView) mWidgets.getViewFor(mId).findViewById(R.id.text_city)).setText("");
	}

	// Used only with Lakeside widgets: a redraw must put the city back after scribble() blanked
	// it.
	private void assertRedrawn() throws Exception {
		StartApp.runUntil(() -> text(mWidgets.getViewFor(mId), R.id.text_city).length() > 0, 5000);
		assertEquals("Lakeside", text(mWidgets.getViewFor(mId), R.id.text_city));
	}

	/** The weather that a widget shows now: the forecast entry the app picks for widgets, or the current weather. */
	private static WeatherInfo shownWeather(int locationId) {
		LocationWeatherInfo forecast = PreferencesManager.readForecastDataForLocation(locationId);
		int index = forecast.getActualWeatherIndexWidget();
		// A negative index means no forecast entry applies, so the current weather is shown.
		return index >= 0 ? (WeatherInfo) forecast.getForecast().get(index) : forecast.getActualWeather();
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
