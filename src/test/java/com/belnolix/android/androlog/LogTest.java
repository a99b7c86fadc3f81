package com.belnolix.android.androlog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Runs without the app's Application class: androlog needs only a Context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LogTest {

	private static Properties snapshotProperties() {
		// What CloudNasFrontEndApplication passes for a SNAPSHOT version.
		Properties properties = new Properties();
		properties.setProperty("androlog.active", "true");
		properties.setProperty("androlog.default.level", "VERBOSE");
		properties.setProperty("androlog.report.reporters", "com.belnolix.android.androlog.reporter.NoopReporter");
		properties.setProperty("androlog.report.default.level", "INFO");
		properties.setProperty("androlog.report.active", "true");
		return properties;
	}

	@Test
	public void keepsEntriesFromReportLevelAndGivesThemBackNewestFirst() {
		Context context = RuntimeEnvironment.getApplication();
		Log.init(context, snapshotProperties());

		Log.d("T", "debug is below the report level");
		Log.i("T", "info");
		Log.e("T", "error", new IllegalStateException("boom"));

		List<LogEntry> entries = Log.getReportedEntries();
		assertEquals(2, entries.size());
		assertEquals("error", entries.get(0).getMessage());
		assertEquals("E", entries.get(0).getLevelAsStringCode());
		assertEquals("boom", entries.get(0).getException().getMessage());
		assertEquals("info", entries.get(1).getMessage());
		assertEquals("T", entries.get(1).getTag());
		// Written to the files beside the app's other files.
		assertTrue(new java.io.File(context.getFilesDir(), "androlog00.log").length() > 0);
	}

	@Test
	public void withoutPropertiesOnlyInfoAndAboveReachTheLogAndNothingIsKept() {
		Context context = RuntimeEnvironment.getApplication();
		Log.init(context, new Properties());
		ShadowLog.clear();

		Log.d("T", "hidden");
		Log.w("T", "shown");
		Log.e(this, "from an object");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
		assertEquals(2, logs.size());
		assertEquals("shown", logs.get(0).msg);
		assertEquals(android.util.Log.WARN, logs.get(0).type);
		assertEquals("LogTest", logs.get(1).tag);
		assertTrue(Log.getReportedEntries().isEmpty());
	}

}
