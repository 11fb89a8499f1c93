package com.rennevo.privara.utils;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import com.google.android.gms.analytics.Tracker;
import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.server.PrivaraServer;
import com.rennevo.privara.ui.preference.ActMainPreference;
import com.rennevo.privara.widget.PrivaraWidgetSmall;
import com.rennevo.privara.widget.WidgetConfigurationActivity_21;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class GMGoogleAnalyticsTest {

	@Test
	public void appVersionSettingsAndWidgetEventsReachTheTracker() throws Exception {
		// PrivaraApplication reported its version when this run's application started.
		assertTrue(sent("type=event", "category=AppVersion", "action=1.1.6", "label=New"));
		// Cleared so that the checks below match only hits from the steps that follow, not
		// start-up hits.
		Tracker.HITS.clear();

		Robolectric.buildActivity(ActMainPreference.class).setup();
		assertTrue(sent("type=screenview", "screenName=SettingsView"));

		WeatherServiceStub.start();
		StartApp.device();
		AppWidgetManager widgets = AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int id = shadowOf(widgets).createWidget(PrivaraWidgetSmall.class, R.layout.widget_main_21);
		Activity configuration = Robolectric.buildActivity(WidgetConfigurationActivity_21.class,
				new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)).setup().get();
		// The Add button is clicked only after the registration hash is present. The wait gives up
		// after 10 s.
		StartApp.runUntil(PrivaraServer::isHashPresent, 10000);
		configuration.findViewById(R.id.buttonAddWidget).performClick();
		assertTrue(sent("category=Widgets", "action=WidgetType", "label=AutoLocation"));
		assertTrue(sent("category=Widgets", "action=WidgetsCount"));
	}

	/** Whether the tracker recorded a hit with all these fields ("name=value"). */
	static boolean sent(String... fields) {
		List<Map<String, String>> hits;
		// Copied while holding the list's lock, then scanned outside it, so hits added meanwhile
		// cannot disturb the loop.
		synchronized (Tracker.HITS) {
			hits = new ArrayList<>(Tracker.HITS);
		}
		for (Map<String, String> hit : hits) {
			// A hit matches only if it carries this tracking id as well as every given field.
			boolean all = "UA-00000000-0".equals(hit.get("trackingId"));
			for (String field : fields) {
				// Splits at the first "=" only, so a value may contain "=". Every field must
				// contain at least one "=".
				String[] kv = field.split("=", 2);
				all &= kv[1].equals(hit.get(kv[0]));
			}
			if (all) return true;
		}
		return false;
	}
}
