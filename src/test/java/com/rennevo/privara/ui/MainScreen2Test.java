package com.rennevo.privara.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.data.SelectedLocation;
import com.rennevo.privara.data.WeatherInfo;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.ui.miscwidgets.MultiDirectionSlidingDrawer;
import com.rennevo.privara.ui.miscwidgets.RealViewSwitcher;
import com.rennevo.privara.ui.weathergallery.WeatherGallery;
import com.rennevo.privara.utils.CommonUtils;
import com.rennevo.privara.utils.PreferencesManager;
import com.rennevo.privara.widget.WidgetUpdateInfo;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's jobs, run the way its users run them: the weather stand-in serves, the device
 * stands near Northport, and each test launches the app through its first start (registration,
 * current position, forecast), some with locations that the user saved before.
 */
@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class, qualifiers = "w360dp-h640dp")
public class MainScreen2Test {

	/**
	 * Set by start() or directly by a test. The helpers below read main.
	 */
	private ActivityController<MainScreen2> controller;
	private MainScreen2 main;

	@BeforeClass
	public static void serve() throws Exception {
		WeatherServiceStub.start();
	}

	@Before
	public void device() throws Exception {
		// Robolectric gives each test a new application, but the app's statics stay. device()
		// resets them.
		StartApp.device();
	}

	// ---- the jobs

	@Test
	public void firstStartShowsTheNearestCitysForecast() throws Exception {
		start();
		// A stored hash shows that registration ran during the first start.
		assertTrue(PrivaraServer.isHashPresent());
		assertTrue(((CheckBox) main.findViewById(R.id.cbIsUseCurrentPosition)).isChecked());
		assertEquals("Northport", PreferencesManager.getCurrentLocation().getLocationName());
		// Screen 0's handle names the current position itself; its city is told in the drawer.
		assertEquals("Current position", text(main, R.id.text_handle));
		assertEquals("Northport", text(main.findViewById(R.id.current_location), R.id.text_city));

		WeatherInfoView screen = screens().get(0);
		LocationWeatherInfo info = PreferencesManager.readForecastDataForLocation(4368);
		int index = info.getActualWeatherIndex();
		// An index of -1 means the forecast has no entry for now. The actual weather is shown
		// instead.
		WeatherInfo now = index >= 0 ? info.getForecast().get(index) : info.getActualWeather();
		assertTrue(text(screen, R.id.text_selected_temperature).startsWith(CommonUtils.tempToStr(now.getTemperature())));
		assertTrue(text(screen, R.id.text_selected_temperature).endsWith("°C"));
		assertEquals(now.getFullDesc(), text(screen, R.id.text_selected_weather_desc));
		// The pattern is the number, " %", one or more non-word characters (a line break among
		// them), then "humidity".
		assertTrue(text(screen, R.id.text_selected_humidity).matches(now.getHumidity() + " %\\W+humidity"));
		assertTrue(text(screen, R.id.text_selected_pressure).startsWith(now.getPressure() + ""));
		assertTrue(text(screen, R.id.text_selected_wind).startsWith(now.getWindSpeed() + ""));
		assertTrue(text(screen, R.id.text_sunrise_time).startsWith("Sunrise"));
		assertTrue(text(screen, R.id.text_sunset_time).startsWith("Sunset"));
		assertNotNull(((ImageView) screen.findViewById(R.id.image_selected_weather_view)).getDrawable());
		assertEquals("Updated just now", updateText(screen));
	}

	@Test
	public void swipingSwitchesScreensWithDotsAndHandle() throws Exception {
		// Saved before the start, so these become screens 1 and 2 after the current position.
		save(4369, "Southbay", "Exampleland");
		save(4371, "Lakeside", "Lake Region");
		start();
		// The current position and the two saved locations.
		assertEquals(3, screens().size());
		RadioGroup dots = main.findViewById(R.id.rgScreens);
		assertEquals(3, dots.getChildCount());
		assertEquals(View.VISIBLE, dots.getVisibility());
		assertEquals("Current position", text(main, R.id.text_handle));
		// A leftward drag moves on to the next screen.
		swipe(-320);
		assertEquals(1, ((RealViewSwitcher) main.findViewById(R.id.gallery_main)).getCurrentScreen());
		assertTrue(((RadioButton) dots.getChildAt(1)).isChecked());
		assertEquals("Southbay", text(main, R.id.text_handle));
		swipe(-320);
		assertTrue(((RadioButton) dots.getChildAt(2)).isChecked());
		assertEquals("Lakeside", text(main, R.id.text_handle));
		swipe(320);
		assertEquals("Southbay", text(main, R.id.text_handle));
	}

	@Test
	public void forecastStripSwitchesSelectsAndSyncsEveryScreen() throws Exception {
		save(4369, "Southbay", "Exampleland");
		start();
		WeatherInfoView here = screens().get(0), there = screens().get(1);
		// The selected cell is the first on show, at the screen's left edge.
		int[] at = new int[2];
		strip(here).getSelectedView().getLocationOnScreen(at);
		assertEquals(0, at[0]);
		// Kept, so the switch back to hours can be checked on the other screen.
		int hours = strip(here).getAdapter().getCount();
		((View) main.findViewById(R.id.toggleButtonDays)).performClick();
		settle();
		for (WeatherInfoView screen : screens()) {
			assertEquals(WeatherInfoView.VIEW_MODE_DAYS, screen.getViewMode());
			// Days mode has seven cells.
			assertEquals(7, strip(screen).getAdapter().getCount());
			assertTrue(text(screen, R.id.text_selected_date).startsWith("Today"));
		}
		((View) main.findViewById(R.id.toggleButtonHours)).performClick();
		settle();
		assertEquals(hours, strip(there).getAdapter().getCount());

		// A tap on the second cell selects it and fills in its details; the other screen follows.
		String before = text(here, R.id.text_selected_date);
		tapCell(here, 1);
		assertEquals(1, here.getSelectedPosition());
		assertFalse(text(here, R.id.text_selected_date).equals(before));
		// The other screen's selection follows the tap.
		assertEquals(1, there.getSelectedPosition());

		// Humidity shows the sun on every screen, the sun text shows the main info again.
		here.findViewById(R.id.text_selected_humidity).performClick();
		for (WeatherInfoView screen : screens()) {
			assertEquals(View.VISIBLE, screen.findViewById(R.id.llSunInfo).getVisibility());
			assertEquals(View.GONE, screen.findViewById(R.id.llMainInfo).getVisibility());
		}
		there.findViewById(R.id.text_sunrise_time).performClick();
		// A tap on the other screen's sun text restores this screen too.
		assertEquals(View.VISIBLE, here.findViewById(R.id.llMainInfo).getVisibility());
	}

	@Test
	public void searchByNameListsAndAddsALocation() throws Exception {
		start();
		openDrawer();
		type("North");
		ListView list = main.findViewById(R.id.list_locations);
		// Two cities start with "North": Northport and Northwick.
		runUntil(() -> list.getChildCount() == 2);
		assertEquals("Northport", text(list.getChildAt(0), R.id.text_location_name));
		assertEquals("Coastal Region, Exampleland", text(list.getChildAt(0), R.id.text_location_details));
		assertEquals("Hill Region, Exampleland", text(list.getChildAt(1), R.id.text_location_details));
		main.findViewById(R.id.button_clear).performClick();
		assertEquals("", text(main, R.id.location_text));
		// Clearing the field brings back the header, as before the search.
		assertEquals(1, list.getHeaderViewsCount());

		// "Northw" matches only Northwick.
		add("Northw");
		assertEquals(2, screens().size());
		assertEquals("Northwick", text(main, R.id.text_handle));
		// The saved list holds only what the user added. The current position is not in it.
		assertEquals(4370, PreferencesManager.readSelectedLocationsArray().get(0).getLocationId());
		assertNotNull(PreferencesManager.readForecastDataForLocation(4370));
	}

	@Test
	public void nearbyListsTheNearestCitiesAndPressingAgainCancels() throws Exception {
		start();
		openDrawer();
		View button = main.findViewById(R.id.button_location);
		ListView list = main.findViewById(R.id.list_locations);
		button.performClick();
		// Results replace the header while they are shown.
		runUntil(() -> list.getHeaderViewsCount() == 0 && list.getChildCount() > 2);
		assertEquals("Northport", text(list.getChildAt(0), R.id.text_location_name));
		// The device stands at Northport, so the nearest city is under a kilometre away.
		assertEquals("less than 1 km", text(list.getChildAt(0), R.id.text_distance));
		assertEquals("Southbay", text(list.getChildAt(1), R.id.text_location_name));
		assertTrue(text(list.getChildAt(1), R.id.text_distance).matches("\\d+ km"));
		// A second press cancels the search. The name field is enabled again.
		button.performClick();
		settle();
		assertEquals(1, list.getHeaderViewsCount());
		assertTrue(main.findViewById(R.id.location_text).isEnabled());
	}

	@Test
	public void currentPositionCheckboxRemovesAndAddsScreenZero() throws Exception {
		start();
		openDrawer();
		CheckBox box = main.findViewById(R.id.cbIsUseCurrentPosition);
		box.performClick();
		assertFalse(PreferencesManager.isEnableCurrentLocation());
		// With no saved locations, unchecking leaves no screen at all.
		assertEquals(0, screens().size());
		assertEquals(View.VISIBLE, main.findViewById(R.id.view_no_data).getVisibility());
		box.performClick();
		// Checking again looks up the position and fetches its forecast anew.
		runUntil(this::updated);
		assertTrue(PreferencesManager.isEnableCurrentLocation());
		assertEquals(1, screens().size());
		assertEquals(View.VISIBLE, box.getVisibility());
		assertEquals("Current position", text(main, R.id.text_handle));
	}

	@Test
	public void refreshFetchesAgainAndTellsAConnectionError() throws Exception {
		start();
		LocationWeatherInfo stored = PreferencesManager.readForecastDataForLocation(4368);
		Calendar old = Calendar.getInstance();
		// Ten minutes back, so a new fetch can be told by its later time.
		old.add(Calendar.MINUTE, -10);
		stored.setUpdateTime(old);
		main.findViewById(R.id.imbRefresh).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_update).getVisibility());
		// Shown at once, before the fetch finishes.
		assertEquals("Updating the weather…", updateText(screens().get(0)));
		runUntil(this::updated);
		assertTrue(PreferencesManager.readForecastDataForLocation(4368).getUpdateTime().after(old));

		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, a refresh reports failure without reaching the server.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false,
				NetworkInfo.State.DISCONNECTED));
		main.findViewById(R.id.imbRefresh).performClick();
		assertEquals("Update failed: no connection to the server", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void longPressSetsAndRestoresTheImageAndRemoves() throws Exception {
		save(4369, "Southbay", "Exampleland");
		start();
		File picture = File.createTempFile("picture", ".png");
		Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		try (FileOutputStream out = new FileOutputStream(picture)) {
			red.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// The picture needs no location permission; the picker's grant is kept for later starts.
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Row 1 is Southbay. Item 2 of its menu opens the picture choices, where 0 picks an image
		// and 1 restores the default.
		menu(1, 2);
		clickItem(0);
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals("image/*", pick.getType());
		// The persistable flag lets the app keep read access. This is checked against the
		// persisted permissions below.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
		ImageView background = screens().get(1).findViewById(R.id.image_background);
		// Pixel (0, 0) of the shown bitmap proves that the picked image reached the screen.
		assertEquals(Color.RED, ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));
		assertEquals(Uri.fromFile(picture).toString(), PreferencesManager.getSelectedLocation(4369).getBackground());
		assertEquals(Uri.fromFile(picture), main.getContentResolver().getPersistedUriPermissions().get(0).getUri());

		menu(1, 2);
		clickItem(1);
		assertFalse(Color.RED == ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0));

		// Item 1 removes the location. Only the current position's screen is left.
		menu(1, 1);
		assertEquals(1, screens().size());
		assertEquals(0, PreferencesManager.readSelectedLocationsArray().size());
	}

	@Test
	public void editedOrderAndNamesReachTheMainScreen() throws Exception {
		save(4369, "Southbay", "Exampleland");
		save(4371, "Lakeside", "Lake Region");
		save(7001, "Westmoor", "Plains");
		start();
		menu(1, 0);
		Intent editIntent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(EditLocationsActivity.class.getName(), editIntent.getComponent().getClassName());
		// Robolectric only records the started activity, so it is built here from the same intent.
		EditLocationsActivity edit = Robolectric.buildActivity(EditLocationsActivity.class, editIntent).setup().get();
		settle();
		ListView rows = edit.findViewById(R.id.list_locations);
		// Southbay is dragged by its grip below Westmoor, Lakeside is deleted, Westmoor renamed.
		View first = rows.getChildAt(0);
		// The grip sits at the row's left edge, hence x = 5. The row is dropped just inside the
		// third row. The list becomes Lakeside, Westmoor, Southbay; deleting row 0 and renaming
		// the new row 0 gives Home, Southbay.
		drag(rows, 5, first.getTop() + first.getHeight() / 2, 5, rows.getChildAt(2).getTop() + 5);
		settle();
		rows.getChildAt(0).findViewById(R.id.button_delete).performClick();
		settle();
		((TextView) rows.getChildAt(0).findViewById(R.id.text_location)).setText("Home");
		// Back finishes the editor with its result. Only ACTION_DOWN is sent.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(edit.isFinishing());
		// The result is handed to the main screen by hand.
		shadowOf(main).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		runUntil(() -> screens().size() == 3 && updated());
		swipe(-320);
		assertEquals("Home", text(main, R.id.text_handle));
		swipe(-320);
		assertEquals("Southbay", text(main, R.id.text_handle));
	}

	@Test
	@Config(qualifiers = "w360dp-h100dp")
	public void namesTypedBeforeADeleteAreKeptWhenNotAllRowsFit() throws Exception {
		save(4369, "Southbay", "Exampleland");
		save(4371, "Lakeside", "Lake Region");
		save(7001, "Westmoor", "Plains");
		save(4370, "Northwick", "Hill Region");
		save(5001, "Frostvik", "Ice Coast");
		EditLocationsActivity edit = Robolectric.buildActivity(EditLocationsActivity.class).setup().get();
		settle();
		ListView rows = edit.findViewById(R.id.list_locations);
		// Fewer than three rows fit, so edits must survive rows being recycled.
		assertTrue(rows.getChildCount() < 3);
		// Southbay is renamed, then Lakeside is deleted by its button and Westmoor swiped away.
		((TextView) rows.getChildAt(0).findViewById(R.id.text_location)).setText("Home");
		rows.getChildAt(1).findViewById(R.id.button_delete).performClick();
		settle();
		// Southbay, Lakeside, Westmoor, Northwick, Frostvik become Home, Westmoor, Northwick,
		// Frostvik. Removing index 1 leaves Home, Northwick, Frostvik.
		edit.remove(1);
		settle();
		// Back stores the list, which is read below.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		List<SelectedLocation> saved = PreferencesManager.readSelectedLocationsArray();
		assertEquals(3, saved.size());
		assertEquals("Home", saved.get(0).getLocationNameUser());
		assertEquals(4370, saved.get(1).getLocationId());
	}

	@Test
	public void refusedRegistrationOffersExitAndAReportWithTheRejectedHash() throws Exception {
		Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ANDROID_ID, "0badd0c0ffee0001");
		// This copy registered before; the service now refuses its device.
		app().getSharedPreferences("com.privara.server.prefereces", 0).edit()
				.putString("com.privara.server.prefereces.hash", "00000000deadbeef").commit();
		// Started without start(), since updated() never holds when registration is refused.
		controller = Robolectric.buildActivity(MainScreen2.class).setup();
		main = controller.get();
		runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Registration refused".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Exit", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		// The chooser carries the mail in EXTRA_INTENT, as Intent.createChooser does.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("00000000deadbeef"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void logoTapOpensThePrivaraPageOfTheShownCity() throws Exception {
		start();
		screens().get(0).findViewById(R.id.image_logo).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Open the Privara site in the browser?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		settle();
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(CommonUtils.getPrivaraUrl(4368), view.getDataString());
	}

	@Test
	public void aWidgetsLocationBecomesTheActiveScreen() throws Exception {
		save(4369, "Southbay", "Exampleland");
		save(4371, "Lakeside", "Lake Region");
		// Widgets 7 and 8 follow Southbay and Lakeside.
		PreferencesManager.updateWidgetData(new WidgetUpdateInfo(7, 4369, "widgetShort", true, "Southbay"));
		PreferencesManager.updateWidgetData(new WidgetUpdateInfo(8, 4371, "widgetShort", true, "Lakeside"));
		controller = Robolectric.buildActivity(MainScreen2.class, new Intent().putExtra("WIDGET_ID", 7)).setup();
		main = controller.get();
		runUntil(() -> screens().size() == 3 && updated());
		// Screen 0 is the current position, so Southbay is screen 1.
		assertEquals(1, ((RealViewSwitcher) main.findViewById(R.id.gallery_main)).getCurrentScreen());
		assertEquals("Southbay", text(main, R.id.text_handle));
		// Android pauses the activity around a new intent.
		controller.pause().newIntent(new Intent().putExtra("WIDGET_ID", 8)).resume();
		runUntil(this::updated);
		assertEquals(2, ((RealViewSwitcher) main.findViewById(R.id.gallery_main)).getCurrentScreen());
		assertEquals("Lakeside", text(main, R.id.text_handle));
	}

	// ---- the rules they rest on

	@Test
	public void aSixthLocationIsRefused() throws Exception {
		save(4369, "Southbay", "Exampleland");
		save(4370, "Northwick", "Hill Region");
		save(4371, "Lakeside", "Lake Region");
		save(5001, "Frostvik", "Ice Coast");
		save(6001, "Marlin Bay", "South Shore");
		start();
		add("West");
		assertEquals("Too many locations", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The sixth city is not stored. The six screens are the current position and the five
		// saved locations.
		assertEquals(5, PreferencesManager.readSelectedLocationsArray().size());
		assertEquals(6, screens().size());
	}

	@Test
	public void aFailedPositionLookupReachesTheScreen() throws Exception {
		start();
		openDrawer();
		CheckBox box = main.findViewById(R.id.cbIsUseCurrentPosition);
		box.performClick();
		// Stopped after unchecking, so only the lookup that follows the new check fails.
		WeatherServiceStub.stop();
		try {
			box.performClick();
			runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("no connection to the server"));
		} finally {
			// Restarted in finally, because the stub is started only once for the class.
			WeatherServiceStub.start();
		}
	}

	// ---- helpers

	private static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** A location the user saved earlier. */
	private static void save(int id, String name, String region) {
		SelectedLocation location = new SelectedLocation();
		location.setLocationId(id);
		location.setLocationName(name);
		// An empty user name, so the location's own name is shown.
		location.setLocationNameUser("");
		location.setRegion(region);
		PreferencesManager.addSelectedLocation(location);
	}

	private void openDrawer() throws InterruptedException {
		((MultiDirectionSlidingDrawer) main.findViewById(R.id.drawer)).open();
		settle();
	}

	/** Types into the drawer's search field and waits out the pause before the search. */
	private void type(String text) throws InterruptedException {
		((TextView) main.findViewById(R.id.location_text)).setText(text);
		settle();
	}

	/** Searches by name and taps the first city found. */
	private void add(String text) throws InterruptedException {
		openDrawer();
		type(text);
		ListView list = main.findViewById(R.id.list_locations);
		runUntil(() -> list.getHeaderViewsCount() == 0 && list.getChildCount() > 0);
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		runUntil(this::updated);
	}

	/** Long-presses a row of the drawer's saved list and picks an item of its menu. */
	private void menu(int row, int item) throws InterruptedException {
		openDrawer();
		ListView list = main.findViewById(R.id.list_locations);
		// What Android's long press on the row calls.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(row), row, list.getItemIdAtPosition(row));
		clickItem(item);
	}

	private void clickItem(int item) throws InterruptedException {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		settle();
	}

	/** A finger drawn sideways across the screens, dx pixels. */
	private void swipe(int dx) throws InterruptedException {
		View gallery = main.findViewById(R.id.gallery_main);
		// Leftward drags start at x = 340 and rightward ones at 20. A 320 px drag then ends at 20
		// or 340.
		float x = dx < 0 ? 340 : 20;
		drag(gallery, x, 100, x + dx, 100);
		settle();
	}

	private static void drag(View view, float x0, float y0, float x1, float y1) {
		// All events share one base time: ten moves 20 ms apart, then the lift at 220 ms.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	private static WeatherGallery strip(WeatherInfoView screen) {
		return screen.findViewById(R.id.gallery_forecast);
	}

	/** Taps a cell of the screen's forecast strip and lets the strip come to rest. */
	private void tapCell(WeatherInfoView screen, int position) throws InterruptedException {
		WeatherGallery strip = strip(screen);
		// getChildAt counts from the first visible cell, not from the adapter's start.
		View cell = strip.getChildAt(position - strip.getFirstVisiblePosition());
		float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The strip's scroll posts its next step at once, each step reading the clock: the clock
		// goes on between the steps.
		for (int i = 0; i < 100; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(10));
			shadowOf(Looper.getMainLooper()).runOneTask();
		}
		settle();
	}

	/** Lets the app run a second on, as Android would. */
	private static void settle() throws InterruptedException {
		// Twelve rounds of 100 ms on the looper's clock, each followed by the host's own idle.
		for (int i = 0; i < 12; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AndroidHost.idle();
		}
	}

	/** Launches the main screen and lets its first start run to the shown forecast. */
	private void start() throws Exception {
		controller = Robolectric.buildActivity(MainScreen2.class).setup();
		main = controller.get();
		runUntil(this::updated);
		// Lets what follows the update, such as animations, come to rest.
		settle();
	}

	/** Every screen shows its forecast and no update is running. */
	private boolean updated() {
		List<WeatherInfoView> screens = screens();
		// An empty screen list counts as not updated, so a wait cannot pass before any screen
		// exists.
		if (screens.isEmpty() || main.findViewById(R.id.progress_update).getVisibility() == View.VISIBLE) return false;
		for (WeatherInfoView screen : screens) {
			if (!updateText(screen).startsWith("Updated")) return false;
		}
		return true;
	}

	private List<WeatherInfoView> screens() {
		ViewGroup gallery = main.findViewById(R.id.gallery_main);
		List<WeatherInfoView> list = new ArrayList<>();
		for (int i = 0; i < gallery.getChildCount(); i++) list.add((WeatherInfoView) gallery.getChildAt(i));
		return list;
	}

	/** The latest text of the screen's update line. */
	private static String updateText(WeatherInfoView screen) {
		TextSwitcher switcher = screen.findViewById(R.id.text_update_time);
		// Robolectric's ViewAnimator keeps its own shown child, so TextSwitcher always writes to
		// the same one, which then holds the latest text.
		return ((TextView) switcher.getNextView()).getText().toString();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Lets the app run, the clock going on, until the condition holds. */
	private void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		do {
			// Robolectric's clock moves 100 ms each round, so delayed posts come due. The real
			// sleep lets network threads finish.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			AndroidHost.idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(20);
		} while (System.currentTimeMillis() < end);
		// Unlike StartApp's runUntil, running out of time fails the test and prints what the
		// screen shows.
		throw new AssertionError("the app did not get there; it shows:\n" + StartApp.shown(main));
	}
}
