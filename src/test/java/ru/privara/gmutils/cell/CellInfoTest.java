package ru.privara.gmutils.cell;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;
import com.rennevo.privara.service.GMScreenStateService;
import com.rennevo.privara.service.PrivaraInformService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cellservice.CellServiceStub;
import weatherservice.WeatherServiceStub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The serving cell and the position where it was seen, as the services report them to the cell service stand-in. */
@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class CellInfoTest {

	@Test
	public void servicesReportTheServingCellWithThePosition() throws Exception {
		WeatherServiceStub.start();
		CellServiceStub.start();
		// The stub's list outlives a test, so it is emptied first.
		CellServiceStub.received().clear();
		StartApp.device();
		Application app = RuntimeEnvironment.getApplication();
		// The device's part: its operator and serving cell.
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// MCC and MNC together: 25001 gives mcc 250 and mnc 01, which is reported as "1".
		shadowOf(tm).setNetworkOperator("25001");
		shadowOf(tm).setCellLocation(gsmCell(31001));

		// GMLocationService, on the nearby search that SelectLocationActivity asks for.
		PrivaraInformService.requestLocations(app, null);
		// Exactly one report is expected from the search.
		StartApp.runUntil(() -> CellServiceStub.received().size() == 1, 10000);
		Map<String, String> report = CellServiceStub.received().get(0);
		assertEquals("250", report.get("mcc"));
		assertEquals("1", report.get("mnc"));
		assertEquals("7700", report.get("lac"));
		assertEquals("31001", report.get("cellid"));
		assertEquals(StartApp.LAT, Double.parseDouble(report.get("lat")), 1e-6);
		assertEquals(StartApp.LNG, Double.parseDouble(report.get("lng")), 1e-6);
		assertEquals("com.privara.client", report.get("appid"));

		// GMScreenStateService, when the serving cell changes; a GPS fix newer than the network's.
		StartApp.fix(LocationManager.GPS_PROVIDER, StartApp.LAT, StartApp.LNG, System.currentTimeMillis() + 1000);
		app.startService(new Intent(app, GMScreenStateService.class));
		// Lets the service start and listen before the cell changes.
		AndroidHost.idle();
		// A new cell id is what brings the second report.
		shadowOf(tm).setCellLocation(gsmCell(31002));
		StartApp.runUntil(() -> CellServiceStub.received().size() == 2, 10000);
		assertEquals(List.of("31001", "31002"), cellIds());
		// A stopped service reports no more.
		app.stopService(new Intent(app, GMScreenStateService.class));
		AndroidHost.idle();
		shadowOf(tm).setCellLocation(gsmCell(31003));
		// Waits the 2 s out, as runUntil returns at its timeout without failing; the list must
		// still hold two.
		StartApp.runUntil(() -> CellServiceStub.received().size() == 3, 2000);
		assertEquals(List.of("31001", "31002"), cellIds());
	}

	@Test
	public void failedReportsAreKeptAndSentWithTheNext() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		String cache = context.getCacheDir().getAbsolutePath(), files = context.getFilesDir().getAbsolutePath();
		// With the stub down, the first report fails and must be kept.
		CellServiceStub.stop();
		CellServiceStub.received().clear();
		new SendCellInfo(cell(31001), cache, files, "com.privara.client").run();
		// The same cell again is not reported twice.
		new SendCellInfo(cell(31001), cache, files, "com.privara.client").run();
		CellServiceStub.start();
		new SendCellInfo(cell(31002), cache, files, "com.privara.client").run();
		// The kept 31001 arrives ahead of 31002, and only once.
		assertEquals(List.of("31001", "31002"), cellIds());
		new SendCellInfo(cell(31003), cache, files, "com.privara.client").run();
		// A kept report is sent only once: after a success, only the new cell is added.
		assertEquals(List.of("31001", "31002", "31003"), cellIds());
	}

	private static GsmCellLocation gsmCell(int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(7700, cid);
		return cell;
	}

	private static GMCellInfo cell(int cid) {
		GMCellInfo cell = new GMCellInfo();
		cell.mcc = 250;
		cell.mnc = 1;
		cell.lac = 7700;
		cell.cellID = cid;
		cell.lat = StartApp.LAT;
		cell.lng = StartApp.LNG;
		return cell;
	}

	private static List<String> cellIds() {
		List<String> ids = new ArrayList<String>();
		for (Map<String, String> report : CellServiceStub.received()) ids.add(report.get("cellid"));
		return ids;
	}
}
