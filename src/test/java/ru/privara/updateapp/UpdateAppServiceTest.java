package ru.privara.updateapp;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class UpdateAppServiceTest {

	private static final String APK = "application/vnd.android.package-archive";

	@Test
	public void aNewerApkIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		// The caller's files, served on this machine: an APK changed at a known time and its notes.
		Instant modified = Instant.parse("2024-05-01T10:00:00Z");
		// The host name must resolve on this machine; port 0 takes a free port, and backlog 0 the
		// system default.
		HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getByName("api.skycast.example"), 0), 0);
		files.createContext("/update/", ex -> {
			byte[] body = ex.getRequestURI().getPath().endsWith(".apk") ? new byte[4096] : "Faster start.".getBytes(UTF_8);
			// This date is what ends up in PREF_KEY_LAST_MODIFIED_DATE after a successful
			// download.
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
			ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
			boolean head = ex.getRequestMethod().equals("HEAD");
			// For HEAD, -1 sends no body, while the Content-Length set above still gives the size.
			ex.sendResponseHeaders(200, head ? -1 : body.length);
			if (!head) ex.getResponseBody().write(body);
			ex.close();
		});
		files.start();
		try {
			// The real port is read back, since port 0 was asked for.
			String path = "http://api.skycast.example:" + files.getAddress().getPort() + "/update/";
			Application app = RuntimeEnvironment.getApplication();
			// The version installed was seen a month earlier.
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putLong(UpdateAppService.PREF_KEY_LAST_MODIFIED_DATE, Instant.parse("2024-04-01T10:00:00Z").toEpochMilli()).apply();
			// The stored date is older than the served Last-Modified, which makes this APK the
			// newer one.
			UpdateAppService.checkUpdate(app, path, "privara.apk", "notes.txt");
			NotificationManager notices = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
			StartApp.runUntil(() -> shadowOf(notices).getNotification(UpdateAppService.NOTIFY_ID) != null, 10000);
			Notification offer = shadowOf(notices).getNotification(UpdateAppService.NOTIFY_ID);
			// The third action is Update; the test depends on that order.
			assertEquals(3, offer.actions.length);

			// Update
			offer.actions[2].actionIntent.send();
			AndroidHost.idle();
			// Choosing Update clears the offer.
			assertNull(shadowOf(notices).getNotification(UpdateAppService.NOTIFY_ID));
			DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
			assertEquals(1, shadowOf(downloads).getRequestCount());
			long id = 0; // Robolectric's DownloadManager numbers its downloads from 0
			assertEquals(Uri.parse(path + "privara.apk"), shadowOf(shadowOf(downloads).getRequest(id)).getUri());

			// Android reports the download complete.
			shadowOf(shadowOf(downloads).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
			// The id must match the download's for the service to act on it.
			app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
			AndroidHost.idle();
			Intent install = shadowOf(app).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals(APK, install.getType());
			// Android 7 and later refuse a file:// address; the download's own content:// address is readable.
			assertEquals(downloads.getUriForDownloadedFile(id), install.getData());
			// Masked, as other flags may be set as well.
			assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The stored date moves to the served Last-Modified only after a successful download.
			assertEquals(modified.toEpochMilli(), PreferenceManager.getDefaultSharedPreferences(app)
					.getLong(UpdateAppService.PREF_KEY_LAST_MODIFIED_DATE, 0));
		} finally {
			// 0 stops at once, without waiting for open exchanges.
			files.stop(0);
		}
	}

	@Test
	public void aFailedDownloadIsNeitherInstalledNorTakenForTheInstalledVersion() {
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putLong(UpdateAppService.PREF_KEY_LAST_MODIFIED_DATE, 1000).apply();
		// The download date 2000 is newer than the stored 1000.
		app.startService(new Intent(app, InstallAppService.class)
				.putExtra(UpdateAppService.PARAM_APK_PATH, "http://api.skycast.example/update/")
				.putExtra(UpdateAppService.PARAM_APK_FILE_NAME, "privara.apk")
				.putExtra(UpdateAppService.PARAM_LAST_MODIFIED_FILE_DATE, 2000L));
		AndroidHost.idle();
		DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		// Request 0 is the download this service started.
		shadowOf(shadowOf(downloads).getRequest(0)).setStatus(DownloadManager.STATUS_FAILED);
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		AndroidHost.idle();
		assertNull(shadowOf(app).getNextStartedActivity());
		// The stored date stays 1000 and does not become 2000.
		assertEquals(1000, PreferenceManager.getDefaultSharedPreferences(app).getLong(UpdateAppService.PREF_KEY_LAST_MODIFIED_DATE, 0));
	}
}
