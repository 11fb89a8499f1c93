package ru.raltevio.android;

import android.app.Application;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;
import com.rennevo.privara.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;

import static org.junit.Assert.assertTrue;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class RalteVioViewTest {

	@Test
	public void aControlPixelThatIsNeverAnsweredLetsTheNextAdLoadRun() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AdManager.init(app);
		RalteVioDataLoader.init(app);
		// A pixel server that takes the connection and never answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			RalteVioDataLoader.loadControlPixel(false, URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/pixel"));
			boolean[] told = {false};
			RalteVioDataLoader.RalteVioDataCallback callback = new RalteVioDataLoader.RalteVioDataCallback() {
				public void onDataFailed(Throwable th) { told[0] = true; }
				public void onDataReceived(RalteVioData data) { told[0] = true; }
				public void onNoBanner() { told[0] = true; }
			};
			RalteVioDataLoader.loadRalteVioData(URI.create("http://127.0.0.1:1/ads.xml"), false, callback, 1000);
			StartApp.runUntil(() -> told[0], 20000);
			assertTrue(told[0]);
		}
	}

}
