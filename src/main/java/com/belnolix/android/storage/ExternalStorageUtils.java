package com.belnolix.android.storage;

import android.os.Environment;

/**
 * Where the shared (external) storage of the device is.
 */
public final class ExternalStorageUtils {

	private ExternalStorageUtils() {
	}

	public static String getExternalStoragePath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
}
