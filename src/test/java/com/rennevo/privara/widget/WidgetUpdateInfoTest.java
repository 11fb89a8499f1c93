package com.rennevo.privara.widget;

import com.rennevo.privara.HostRunner;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

/** The stored form of a widget's settings. */
@RunWith(HostRunner.class)
public class WidgetUpdateInfoTest {

	@Test
	public void settingsSurviveTheStoredForm() throws JSONException {
		// Location id -1 is what a widget following the current position stores. The city it last
		// found is kept separately as the known id.
		WidgetUpdateInfo info = new WidgetUpdateInfo(12, -1, "widgetLargeMany", true, "Lakeside");
		info.setKnownLocationId(4371);
		info.setUpdateTimestamp(new Date(1700000000000L));
		WidgetUpdateInfo read = new WidgetUpdateInfo();
		// The encoded form is round-tripped through its text, which is how it is stored.
		read.decode(new JSONObject(info.encode().toString()));
		// Re-encoding must give identical text, so no field is lost or altered.
		assertEquals(info.encode().toString(), read.encode().toString());
		assertEquals(4371, read.getKnownLocationId());
		assertEquals(1700000000000L, read.getUpdateTimestamp().getTime());

		// The edge panel has no name and no update yet.
		WidgetUpdateInfo edge = new WidgetUpdateInfo(-10, -1, "widgetShort", true, null);
		// This decodes into the same object as before, so the earlier "Lakeside" and timestamp
		// must be overwritten: a null name reads back as "" and a missing update as time 0.
		read.decode(new JSONObject(edge.encode().toString()));
		assertEquals("", read.getLocationName());
		assertEquals(0, read.getUpdateTimestamp().getTime());
	}

	@Test
	public void typeAndBackgroundMayBeMissingButNotTheRest() throws JSONException {
		// Keys are removed from a fresh encoding to imitate data stored without them.
		JSONObject old = new WidgetUpdateInfo(3, 4368, "widgetShort", true, "Northport").encode();
		old.remove(WidgetUpdateInfo.TYPE_NAME);
		old.remove(WidgetUpdateInfo.ALPHA_BACKGROUND);
		WidgetUpdateInfo read = new WidgetUpdateInfo();
		read.decode(old);
		assertEquals("", read.getTypeName());
		assertFalse(read.getAlphaBackground());

		// A missing location name makes decode throw JSONException. It does not fall back to a
		// default.
		old.remove(WidgetUpdateInfo.LOCATION_NAME);
		try {
			read.decode(old);
			fail();
		} catch (JSONException expected) {
		}
	}
}
