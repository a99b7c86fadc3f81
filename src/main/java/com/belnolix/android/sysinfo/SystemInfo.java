package com.belnolix.android.sysinfo;

import android.content.Context;
import android.content.pm.FeatureInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Diagnostics for error reports, as HTML lines: the device's features, its memory, and its system
 * and secure settings.
 */
public final class SystemInfo {

	private static final String BR = "<br>";

	private SystemInfo() {
	}

	public static String dumpFeatures(Context context) {
		final StringBuilder sb = new StringBuilder();
		final FeatureInfo[] features = context.getPackageManager().getSystemAvailableFeatures();
		if (features != null) {
			for (FeatureInfo feature : features) {
				sb.append(feature.name != null ? feature.name : "glEsVersion " + feature.getGlEsVersion()).append(BR);
			}
		}
		return sb.toString();
	}

	public static String dumpMeminfo() {
		final StringBuilder sb = new StringBuilder();
		try {
			final BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line).append(BR);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			final Runtime runtime = Runtime.getRuntime();
			sb.append("max ").append(runtime.maxMemory()).append(BR).append("total ").append(runtime.totalMemory()).append(BR)
					.append("free ").append(runtime.freeMemory()).append(BR);
		}
		return sb.toString();
	}

	public static String dumpSystemSettings(Context context) {
		return dumpSettings(context, Settings.System.CONTENT_URI);
	}

	public static String dumpSecureSettings(Context context) {
		return dumpSettings(context, Settings.Secure.CONTENT_URI);
	}

	private static String dumpSettings(Context context, Uri uri) {
		final StringBuilder sb = new StringBuilder();
		final Cursor cursor = context.getContentResolver().query(uri, new String[] { "name", "value" }, null, null, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {
					sb.append(cursor.getString(0)).append('=').append(cursor.getString(1)).append(BR);
				}
			} finally {
				cursor.close();
			}
		}
		return sb.toString();
	}
}
