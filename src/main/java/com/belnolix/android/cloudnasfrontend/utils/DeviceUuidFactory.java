package com.belnolix.android.cloudnasfrontend.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.io.UnsupportedEncodingException;
import java.util.UUID;

/**
 * Gives one UUID per installation: made from the device's ANDROID_ID when there is one, random
 * otherwise, and kept in the "device_id" preferences so that every call returns the same value.
 */
public final class DeviceUuidFactory {

	private static final String PREFS_FILE = "device_id";
	private static final String PREFS_DEVICE_ID = "device_id";

	private static UUID uuid;

	private DeviceUuidFactory() {
	}

	public static synchronized UUID getDeviceUuid(Context context) {
		if (uuid == null) {
			final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			final String id = prefs.getString(PREFS_DEVICE_ID, null);
			if (id != null) {
				uuid = UUID.fromString(id);
			} else {
				final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				try {
					uuid = androidId != null ? UUID.nameUUIDFromBytes(androidId.getBytes("utf8")) : UUID.randomUUID();
				} catch (UnsupportedEncodingException e) {
					uuid = UUID.randomUUID();
				}
				prefs.edit().putString(PREFS_DEVICE_ID, uuid.toString()).commit();
			}
		}
		return uuid;
	}
}
