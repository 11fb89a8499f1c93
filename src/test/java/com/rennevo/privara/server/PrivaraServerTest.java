package com.rennevo.privara.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.rennevo.privara.data.LocationWeatherInfo;
import com.rennevo.privara.server.errors.PrivaraError;
import com.rennevo.privara.utils.PreferencesManager;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.rennevo.privara.HostRunner;
import org.robolectric.RuntimeEnvironment;

import weatherservice.WeatherServiceStub;

/** PrivaraServer against the weather service stand-in, set up the way the app's screens and services do it. */
@RunWith(HostRunner.class)
public class PrivaraServerTest {

    private Context mContext;

    @BeforeClass
    public static void startService() throws Exception {
        // Started once for the class. Each test gets a new application, but the stub keeps
        // serving.
        WeatherServiceStub.start();
    }

    @AfterClass
    public static void stopService() {
        WeatherServiceStub.stop();
    }

    @Before
    public void setUp() throws PrivaraError {
        mContext = RuntimeEnvironment.getApplication();
        // Set before initialize, so the device id is fixed when the server reads it.
        Settings.Secure.putString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID, "5d2f0c9a7b31e4a6");
        assertTrue(PrivaraServer.initialize(mContext, "1.1.6"));
        PrivaraServer.setLanguageCode(PreferencesManager.getLanguageForURL());
        // registerApp can throw PrivaraError, which setUp declares, so a refused registration
        // fails the test before it runs.
        if (!PrivaraServer.isHashPresent())
            PrivaraServer.registerApp();
    }

    private SharedPreferences serverPrefs() {
        // The name must match PrivaraServer's preferences file exactly. Otherwise the test reads
        // and writes a file the server never uses.
        return mContext.getSharedPreferences("com.privara.server.prefereces", Context.MODE_PRIVATE);
    }

    @Test
    public void forecastParsesWithACurrentEntry() throws Exception {
        LocationWeatherInfo info = PrivaraServer.getSingleLocationWeather(4368);
        assertEquals("Northport", info.getCityName());
        assertNotEquals(-1, info.getActualWeatherIndex());
        assertNotNull(info.getCurrentWeather().getShortDesc());
        // 180 minutes in milliseconds: 180 * 60 * 1000 = 10,800,000.
        assertEquals(180 * 60 * 1000L, info.getTimeZoneOffset());
        assertTrue(info.getDailyForecast().size() > 0);
        LocationWeatherInfo stored = new LocationWeatherInfo();
        // Decoding what encode() gave and encoding again must reproduce the same text.
        stored.decode(info.encode());
        assertEquals(info.encode().toString(), stored.encode().toString());
    }

    @Test
    public void staleHashIsReplacedByANewRegistration() throws PrivaraError {
        // commit() writes at once, so the initialize just below reads this hash.
        serverPrefs().edit().putString("com.privara.server.prefereces.hash", "0000000000000000").commit();
        PrivaraServer.initialize(mContext, "1.1.6");
        // The first request after initialize runs with the planted hash. It still returns results,
        // and the hash is replaced along the way.
        assertEquals("Lakeside", PrivaraServer.findLocations("Lake").get(0).getCityName());
        // getBadHash keeps the hash that was replaced.
        assertEquals("0000000000000000", PrivaraServer.getBadHash());
        assertNotEquals("0000000000000000", serverPrefs().getString("com.privara.server.prefereces.hash", null));
    }

    @Test
    public void errorReplyMapsToItsCode() {
        try {
            PrivaraServer.getLocationInfo(99999);
            // fail() throws an AssertionError, which the catch below does not take. The test fails
            // only when no PrivaraError comes.
            fail();
        } catch (PrivaraError e) {
            assertEquals(PrivaraError.PRIVARA_DATA_NOT_FOUND, e.getErrorCode());
        }
    }
}
