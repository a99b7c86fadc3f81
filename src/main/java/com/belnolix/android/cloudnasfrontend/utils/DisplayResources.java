/*
 * Holds process-wide static display settings. initialize fills the size-unit suffixes from string
 * resources, computes the density scale and loads two display preferences. preferences can be
 * called again on its own to reload the two settings after they change.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import android.content.Context;

import com.belnolix.android.cloudnasfrontend.R;

/**
 * Holds the screen density, the size unit suffixes and the display
 * preferences
 * 
 */
public class DisplayResources {

	/**
	 * Appended to the package name to form the default shared-preferences file name used by both
	 * reads.
	 */
	private static final String PREFS_FILE = "_preferences";
	protected static String go;
	protected static String ko;
	protected static String mo;

	protected static String oo;

	public static float screenDensityToPixel;
	public static int thumbSelection;
	public static int triOrder;

	private DisplayResources() {
		// prevent instantiation
	}

	/**
	 * Initialize the size suffixes, the screen density and the preferences
	 */
	public static void initialize(final Context context) {
		// Each unit suffix starts with a space, so callers can append it directly after a number.
		go = " " + context.getResources().getString(R.string.parameters_giga);
		mo = " " + context.getResources().getString(R.string.parameters_mega);
		ko = " " + context.getResources().getString(R.string.parameters_kilo);
		oo = " " + context.getResources().getString(R.string.parameters_octets);
		// Scale relative to 160 dpi. Example: a 320 dpi screen gives 2.0, and a 240 dpi screen
		// gives 1.5.
		screenDensityToPixel = context.getResources().getDisplayMetrics().densityDpi / 160f;
		preferences(context);
	}

	public static void preferences(final Context context) {
		// Both settings default to 0 when the key has never been saved.
		triOrder = context.getSharedPreferences(context.getPackageName() + PREFS_FILE, Context.MODE_PRIVATE).getInt("OrderSelection", 0);
		thumbSelection = context.getSharedPreferences(context.getPackageName() + PREFS_FILE, Context.MODE_PRIVATE).getInt("ThumbnailSelection",
				0);
	}

}
