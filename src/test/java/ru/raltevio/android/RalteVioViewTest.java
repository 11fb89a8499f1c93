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
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
			// This load hangs on the silent server while the ad load below is made.
			RalteVioDataLoader.loadControlPixel(false, URI.create("http://127.0.0.1:" + silent.getLocalPort() + "/pixel"));
			boolean[] told = {false};
			RalteVioDataLoader.RalteVioDataCallback callback = new RalteVioDataLoader.RalteVioDataCallback() {
				public void onDataFailed(Throwable th) { told[0] = true; }
				public void onDataReceived(RalteVioData data) { told[0] = true; }
				public void onNoBanner() { told[0] = true; }
			};
			RalteVioDataLoader.loadRalteVioData(URI.create("http://127.0.0.1:1/ads.xml"), false, callback, 1000);
			// Any of the three callbacks counts; the ad load must not wait behind the hanging
			// pixel.
			StartApp.runUntil(() -> told[0], 20000);
			// runUntil does not fail at its timeout, so this assertion does.
			assertTrue(told[0]);
		}
	}

	@Test
	public void loadingAFullscreenBannerDoesNotHoldTheMainThreadUntilTheServerAnswers() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		RalteVioView view;
		// An ad server that takes the connection and never answers; Android reports a main thread held 5 s as not responding.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			view = new RalteVioView(app, "http://127.0.0.1:" + silent.getLocalPort() + "/ads.xml?p=1", true);
			long start = System.currentTimeMillis();
			view.loadBannerData();
			// Kept under the 5 s after which Android reports the app as not responding.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// The load fails once the server is gone.
		StartApp.runUntil(() -> view.getLastLoadingException() != null, 10000);
	}

	@Test
	public void aLoadedBannerIsCachedUnderItsImageAddress() {
		Application app = RuntimeEnvironment.getApplication();
		AdManager.init(app);
		RalteVioWebView web = new RalteVioWebView(app, new RalteVioView(app), new RalteVioImageListener() {
			public void onImageLoaded() {}
			public void onImageLoadingFailed() {}
		});
		String image = "http://banners.example/b/top.png";
		web.loadBanner(image, false);
		// Android reports a page loaded with loadDataWithBaseURL under its base address.
		shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
		// Cached under the image address, not under the base address the page finished with.
		assertEquals(Arrays.asList(image), RalteVioCacheManager.getCachedUrls(image));
	}
}
