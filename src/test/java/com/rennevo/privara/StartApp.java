package com.rennevo.privara;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.utils.PreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import weatherservice.WeatherServiceStub;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android would, with Robolectric as its host: the weather stand-in serves,
 * PrivaraApplication and MainScreen2 are launched on a device at a fixed position, the first start
 * runs (registration, current position, forecast), and what the screen shows is printed and saved
 * to target/screen.png. README: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class, qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/** Near Northport, a city of the weather stand-in. */
	public static final double LAT = 55.76, LNG = 37.62;

	@Test
	public void start() throws Exception {
		// Started before the activity, whose first start contacts it at once.
		WeatherServiceStub.start();
		device();
		// setup() takes the activity through create, start, resume and onto the screen.
		Activity activity = Robolectric.buildActivity(MainScreen2.class).setup().get();
		// runUntil does not fail when its 30 seconds run out, so the screen is printed and saved
		// either way.
		runUntil(() -> shown(activity).contains("Updated"), 30000);
		System.out.println("== The screen shows:\n" + shown(activity));
		save(activity, "target/screen.png");
	}

	/** The device: its id, its location providers and where it is; the app's process starts anew. */
	public static void device() throws ReflectiveOperationException {
		// Robolectric keeps the app's classes between tests; a new process starts with none of
		// their cached settings.
		for (String name : new String[] {"mForecastData", "mSelectedLocations", "mCurrentLocation", "mWidgetData",
				"mCurentLocationWeatherInfo"}) {
			Field f = PreferencesManager.class.getDeclaredField(name);
			f.setAccessible(true);
			// Nulled, so the statics look as they would in a fresh process.
			f.set(null, null);
		}
		// Set apart from the fields above because it takes -1, not null.
		Field active = PreferencesManager.class.getDeclaredField("mActiveLocationId");
		active.setAccessible(true);
		active.set(null, -1);
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, so every run presents the same device.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a7e0c1d2b3f4e6a");
		// Both permissions, so either provider may be used.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		for (String provider : new String[] {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
			shadowOf(lm).setProviderEnabled(provider, true);
			// Each provider gets a fix at once, so a search can find a cached one without waiting.
			fix(provider, LAT, LNG, System.currentTimeMillis());
		}
	}

	/** The provider finds the device at the position, at the given time. */
	public static void fix(String provider, double lat, double lng, long time) {
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(20);
		// Only the wall time takes the given value. The elapsed time below is always the current
		// one.
		location.setTime(time);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).simulateLocation(location);
	}

	/** Lets the app run, as Android would, until the condition holds or the time is up. */
	public static void runUntil(BooleanSupplier done, long millis) throws InterruptedException {
		// This is real time, not Robolectric's clock. The 50 ms sleeps let work on other threads
		// finish.
		long end = System.currentTimeMillis() + millis;
		do {
			AndroidHost.idle();
			if (done.getAsBoolean()) return;
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** The texts of the visible views, one a line. */
	public static String shown(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE) return;
		// Empty texts are left out, so every printed line has content.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Lays the window out at the screen's size and saves a picture of it. */
	public static void save(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int w = activity.getResources().getDisplayMetrics().widthPixels;
		int h = activity.getResources().getDisplayMetrics().heightPixels;
		// Measured EXACTLY at the display's pixel size, so the picture covers the whole window
		// that the qualifiers give.
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// Real pixels are drawn only under GraphicsMode NATIVE, which this class sets.
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory. The target directory must already exist,
		// or the stream fails to open.
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
