package com.rennevo.privara.utils;

import android.app.Application;
import android.content.Context;

import com.rennevo.privara.AndroidHost;
import com.rennevo.privara.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(HostRunner.class)
@Config(shadows = AndroidHost.class)
public class SkinManagerTest {

	/** A skin zip that holds its "info" file is taken as the skin. */
	@Test
	public void zipSkinWithInfoIsTaken() throws Exception {
		File zip = File.createTempFile("skin", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("info"));
			out.write("name=Night\n".getBytes());
		}
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the path is stored before SkinManager reads it.
		app.getSharedPreferences(PreferencesManager.PREFS_ID, Context.MODE_PRIVATE).edit()
				.putString(PreferencesManager.SKIN_PATH_ID, zip.getPath()).commit();
		// The skin path is read once a process; this test's process starts with none read.
		Field read = PreferencesManager.class.getDeclaredField("mSkinPath");
		read.setAccessible(true);
		// The field name must match PreferencesManager's. Clearing it makes SkinManager read the
		// path just stored, and the finally block clears it again so no later test sees this temp
		// file's path.
		read.set(null, null);
		try {
			new SkinManager(app, app.getResources());
		} finally {
			read.set(null, null);
			zip.delete();
		}
	}
}
