package ru.privara.gmnotifications;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.privara.client.R;
import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.ui.ActNotification;
import com.rennevo.privara.ui.MainScreen2;
import com.rennevo.privara.ui.preference.ActMainPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import noticeservice.NoticeServiceStub;
import ru.privara.gmnotifications.content.GMNotification;
import ru.privara.gmnotifications.content.GMNotificationsList;
import weatherservice.WeatherServiceStub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Notices from the notices stand-in (stubs/server/noticeservice/notices.txt: 12 is current, 7 has
 * expired, 31 is not yet posted).
 */
@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class, qualifiers = "w360dp-h640dp")
public class GMNotificationManagerTest {

	@Test
	public void unreadNoticeTintsTheSettingsButtonAndIsReadFromSettings() throws Exception {
		WeatherServiceStub.start();
		NoticeServiceStub.start();
		StartApp.device();
		ActivityController<MainScreen2> screen = Robolectric.buildActivity(MainScreen2.class).setup();
		MainScreen2 main = screen.get();
		View button = main.findViewById(R.id.imbPreference);
		StartApp.runUntil(() -> color(button) == Color.YELLOW, 15000);
		assertEquals(Color.YELLOW, color(button));

		button.performClick();
		ActMainPreference settings = Robolectric.buildActivity(ActMainPreference.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
		List<CharSequence> titles = new ArrayList<>();
		Preference notice = null;
		for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
			Preference p = settings.getPreferenceScreen().getPreference(i);
			if (p.getTitle() != null) titles.add(p.getTitle().toString());
			// The title of notice 12, as the page opened below shows.
			if ("New widget sizes".equals(p.getTitle())) notice = p;
		}
		// When the notice is missing, the message lists the titles that were found.
		assertTrue(titles.toString(), notice != null);
		// Expired and not yet posted notices get no row in the settings.
		assertFalse(titles.contains("Winter outage") || titles.contains("Coming later"));

		// Opened through its list row, as a PreferenceActivity handles taps as list item clicks.
		tap(settings, notice);
		ActNotification page = Robolectric.buildActivity(ActNotification.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals("New widget sizes", page.getTitle());
		assertEquals("https://notices.example/n/12.html",
				shadowOf((WebView) page.findViewById(R.id.wvNotification)).getLastLoadedUrl());
		// (?s) lets .* cross line breaks, and [^>]* keeps id and isRead in the same element, with
		// isRead after id.
		assertTrue(stored().matches("(?s).*<notification[^>]* id=\"12\"[^>]* isRead=\"true\".*"));

		// The tint must be cleared once the screen goes through stop and restart.
		screen.pause().stop().restart().start().resume();
		assertEquals(Color.TRANSPARENT, color(button));
	}

	@Test
	public void noticesShowFromTheirPostDayThroughTheirExpirationDay() throws Exception {
		LocalDate today = LocalDate.now();
		// Shown from post day through expiration day inclusive: 1 lasts only today, 2 ended
		// yesterday, 3 starts tomorrow, and 4 spans today but is read.
		store("<notifications>"
				+ notice(1, today, today, false)
				+ notice(2, today.minusDays(10), today.minusDays(1), false)
				+ notice(3, today.plusDays(1), today.plusDays(5), false)
				+ notice(4, today.minusDays(3), today.plusDays(3), true)
				+ "</notifications>");
		// Initialized after the file is written, so it reads the notices stored above.
		GMNotificationManager.initializationManager(RuntimeEnvironment.getApplication(), GMNotificationManager.TYPE_LITE);
		GMNotificationManager manager = GMNotificationManager.getInstance();
		// Read notices still count as valid; only the unread list drops 4.
		assertEquals(Arrays.asList(1, 4), ids(manager.getValidNotifications()));
		assertEquals(Arrays.asList(1), ids(manager.getValidUnreadedNotifications()));
	}

	@Test
	public void readFlagsSurviveARefreshAndAFailedCheckLetsTheNextOneRun() throws Exception {
		NoticeServiceStub.start();
		GMNotificationManager manager = GMNotificationManager.getInstance();
		int[] updates = {0};
		OnNotificationUpdateListener listener = () -> updates[0]++;
		manager.addOnNotificationUpdateListener(listener);
		manager.checkNotification();
		StartApp.runUntil(() -> updates[0] == 1, 15000);
		// getNotifications keeps the expired 7 and the future 31 as well, in this order.
		assertEquals(Arrays.asList(12, 7, 31), ids(manager.getNotifications()));
		manager.getNotifications().getNotificationByID(12).setIsRead(true);
		// Saved before the refresh, so the read flag of 12 is on file when the server's list
		// arrives.
		manager.saveNotification();

		NoticeServiceStub.stop();
		manager.checkNotification();
		// Gives the failed check a second to end; the condition is never met.
		StartApp.runUntil(() -> false, 1000);
		NoticeServiceStub.start();
		// This check must run although the previous one failed.
		manager.checkNotification();
		StartApp.runUntil(() -> updates[0] == 2, 15000);
		// Exactly 2, so the failed check notified no listener.
		assertEquals(2, updates[0]);
		// The read flag of 12 is kept across the refresh, and 31 stays unread.
		assertTrue(manager.getNotifications().getNotificationByID(12).isRead());
		assertFalse(manager.getNotifications().getNotificationByID(31).isRead());
	}

	static int color(View view) {
		// Throws ClassCastException if the background is not a ColorDrawable.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	/** A tap on the preference's row of the settings list. */
	static void tap(PreferenceActivity activity, Preference preference) {
		ListAdapter rows = activity.getListView().getAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			// Rows are compared by identity; the row index is passed as both position and id.
			if (rows.getItem(i) == preference) activity.getListView().performItemClick(null, i, i);
		}
	}

	static File file() {
		// The file the manager keeps its notices in, as the assertions on its content show.
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "notifications.xml");
	}

	static String stored() throws Exception {
		return new String(Files.readAllBytes(file().toPath()), UTF_8);
	}

	static void store(String xml) throws Exception {
		try (FileOutputStream out = new FileOutputStream(file())) {
			out.write(xml.getBytes(UTF_8));
		}
	}

	static String notice(int id, LocalDate post, LocalDate expiration, boolean read) {
		// LocalDate prints as year-month-day, the form written for post and expiration.
		return "<notification id=\"" + id + "\" post=\"" + post + "\" expiration=\"" + expiration
				+ "\" title=\"n" + id + "\" url=\"https://notices.example/n/" + id + ".html\" isRead=\"" + read + "\"/>";
	}

	static List<Integer> ids(GMNotificationsList list) {
		List<Integer> ids = new ArrayList<>();
		for (GMNotification n : list.getNotificationList()) ids.add(n.getID());
		return ids;
	}
}
