package com.rennevo.privara.service;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.server.PrivaraServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Position searches: each start command gets its reply, one per fix found, and the service stops when all are done. */
@RunWith(HostRunner.class)
public class GMLocationServiceTest {

	/**
	 * Replies in order of arrival. The receiver runs on the main looper, so entries appear only
	 * while it is idled.
	 */
	private final List<String> replies = new ArrayList<>();
	private ServiceController<GMLocationService> controller;
	private LocationManager lm;

	@BeforeClass
	public static void serve() throws Exception {
		WeatherServiceStub.start();
	}

	@Before
	public void device() throws Exception {
		StartApp.device();
		Application app = RuntimeEnvironment.getApplication();
		PrivaraServer.initialize(app, "1.1.6");
		PrivaraServer.registerApp();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getStringExtra("LOCATION_LIST"));
			}
		}, new IntentFilter("com.privara.widget.GET_LOCATIONS_RSP"));
		lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// Built directly rather than through AndroidHost, so the test sends each start command
		// itself. It reads stopSelf through the shadow.
		controller = Robolectric.buildService(GMLocationService.class).create();
	}

	@Test
	public void anOverlappingSearchKeepsSearchingUntilItsFix() throws Exception {
		// The first search finds no fresh fix and waits for the network.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// An hour old.
		StartApp.fix(LocationManager.NETWORK_PROVIDER, StartApp.LAT, StartApp.LNG, System.currentTimeMillis() - 3600000);
		// Start id 1. The service may stop only after every start id has been answered.
		search(1);
		// The second one ends at once with a cached GPS fix.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		search(2);
		// Only the second search has answered so far.
		waitFor(1);
		// Still running, because start id 1 has no reply yet.
		assertFalse(shadowOf(controller.get()).isStoppedBySelf());
		StartApp.fix(LocationManager.NETWORK_PROVIDER, StartApp.LAT, StartApp.LNG, System.currentTimeMillis());
		// waitFor also fails if more than three replies arrive.
		waitFor(3);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	@Test
	public void aSearchEndsWithoutANullReplyAfterItsFix() throws Exception {
		// A network fix, then no GPS: the fix is the one reply.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// The network fix from device() is current, so it answers at once.
		search(1);
		waitFor(1);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		assertTrue(replies.get(0).contains("Northport"));

		// A widget's search, which skips GPS: the network fix is the one reply too.
		controller = Robolectric.buildService(GMLocationService.class).create();
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// The GPS fix is an hour old. The search below skips GPS anyway.
		StartApp.fix(LocationManager.GPS_PROVIDER, StartApp.LAT, StartApp.LNG, System.currentTimeMillis() - 3600000);
		controller.withIntent(new Intent(GMLocationService.ACTION_FIND_NEARBY_LOCATION)
				.putExtra(GMLocationService.PARAM_NEED_GPS_SEARCH, false)).startCommand(0, 4);
		waitFor(2);
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
		// GPS off again for the cases below.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		// No provider at all: a reply without a place, and the service stops.
		controller = Robolectric.buildService(GMLocationService.class).create();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		search(2);
		waitFor(3);
		// "[]" is an empty location list.
		assertEquals("[]", replies.get(2));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());

		// No location permission, whichever provider is on: a reply without a place.
		controller = Robolectric.buildService(GMLocationService.class).create();
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Both permissions are taken away while the network provider is enabled.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
				android.Manifest.permission.ACCESS_COARSE_LOCATION);
		search(3);
		waitFor(4);
		assertEquals("[]", replies.get(3));
		assertTrue(shadowOf(controller.get()).isStoppedBySelf());
	}

	private void search(int startId) {
		controller.withIntent(new Intent(GMLocationService.ACTION_FIND_NEARBY_LOCATION)).startCommand(0, startId);
	}

	/** Waits until the replies come in, and a while longer for any that should not. */
	private void waitFor(int count) throws InterruptedException {
		// Up to 10 seconds of real time for the replies. The sleep and idle after the loop let a
		// late extra reply in, so the count also catches one too many.
		long end = System.currentTimeMillis() + 10000;
		while (replies.size() < count && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(count, replies.size());
	}
}
