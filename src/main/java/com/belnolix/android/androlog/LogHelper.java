package com.belnolix.android.androlog;

/**
 * Turns the android priority of a log entry into its one-letter code.
 */
public class LogHelper {

	/**
	 * @param level
	 *            an android.util.Log priority (2 = VERBOSE to 7 = ASSERT)
	 * @return V, D, I, W, E or A; the number itself for any other value
	 */
	public static String print(final int level) {
		switch (level) {
		case android.util.Log.VERBOSE:
			return "V";
		case android.util.Log.DEBUG:
			return "D";
		case android.util.Log.INFO:
			return "I";
		case android.util.Log.WARN:
			return "W";
		case android.util.Log.ERROR:
			return "E";
		case android.util.Log.ASSERT:
			return "A";
		default:
			return String.valueOf(level);
		}
	}

}
