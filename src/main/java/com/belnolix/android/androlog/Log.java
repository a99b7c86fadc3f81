package com.belnolix.android.androlog;

import android.content.Context;

import com.belnolix.android.androlog.reporter.Reporter;
import com.belnolix.android.androlog.reporter.ReporterFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Static logging facade. Each call goes to android.util.Log when logging is active and the
 * level reaches androlog.default.level; when reporting is active and the level reaches
 * androlog.report.default.level, the call is also kept as a LogEntry in the log files of
 * LogSerializer, which getReportedEntries reads back for the crash reports.
 * <p>
 * Keys read by init (an empty Properties keeps the defaults):
 * <ul>
 * <li>androlog.active (default true)</li>
 * <li>androlog.default.level (default INFO)</li>
 * <li>androlog.report.active (default false)</li>
 * <li>androlog.report.default.level (default WARN)</li>
 * <li>androlog.report.reporters: comma separated Reporter class names</li>
 * </ul>
 * Levels are the names VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT.
 */
public class Log {

	public static final String ACTIVE = "androlog.active";
	public static final String DEFAULT_LEVEL = "androlog.default.level";
	public static final String REPORT_ACTIVE = "androlog.report.active";
	public static final String REPORT_DEFAULT_LEVEL = "androlog.report.default.level";
	public static final String REPORT_REPORTERS = "androlog.report.reporters";

	private static boolean active = true;
	private static int level = android.util.Log.INFO;
	private static boolean reportActive = false;
	private static int reportLevel = android.util.Log.WARN;
	private static final List<Reporter> reporters = new ArrayList<Reporter>();

	/**
	 * Reads the configuration and points the log files at the application's files directory.
	 */
	public static synchronized void init(final Context context, final Properties configuration) {
		active = Boolean.parseBoolean(configuration.getProperty(ACTIVE, "true"));
		level = parseLevel(configuration.getProperty(DEFAULT_LEVEL), android.util.Log.INFO);
		reportActive = Boolean.parseBoolean(configuration.getProperty(REPORT_ACTIVE, "false"));
		reportLevel = parseLevel(configuration.getProperty(REPORT_DEFAULT_LEVEL), android.util.Log.WARN);

		reporters.clear();
		final String names = configuration.getProperty(REPORT_REPORTERS);
		if (names != null) {
			for (String name : names.split(",")) {
				name = name.trim();
				if (name.length() > 0) {
					final Reporter reporter = ReporterFactory.newInstance(name);
					reporter.configure(configuration);
					reporters.add(reporter);
				}
			}
		}

		if (context != null) {
			LogSerializer.init(context.getFilesDir());
		}
	}

	/**
	 * @return the kept entries, newest first; null before init
	 */
	public static List<LogEntry> getReportedEntries() {
		return LogSerializer.readLogEntries();
	}

	public static void d(final String tag, final String message) {
		log(android.util.Log.DEBUG, tag, message, null);
	}

	public static void d(final String tag, final String message, final Throwable t) {
		log(android.util.Log.DEBUG, tag, message, t);
	}

	public static void i(final String tag, final String message) {
		log(android.util.Log.INFO, tag, message, null);
	}

	public static void i(final String tag, final String message, final Throwable t) {
		log(android.util.Log.INFO, tag, message, t);
	}

	public static void w(final String tag, final String message) {
		log(android.util.Log.WARN, tag, message, null);
	}

	public static void w(final String tag, final String message, final Throwable t) {
		log(android.util.Log.WARN, tag, message, t);
	}

	public static void e(final String tag, final String message) {
		log(android.util.Log.ERROR, tag, message, null);
	}

	public static void e(final String tag, final String message, final Throwable t) {
		log(android.util.Log.ERROR, tag, message, t);
	}

	/**
	 * Logs an error under the simple class name of the given object.
	 */
	public static void e(final Object object, final String message) {
		log(android.util.Log.ERROR, object.getClass().getSimpleName(), message, null);
	}

	private static void log(final int priority, final String tag, final String message, final Throwable t) {
		if (active && priority >= level) {
			String text = message;
			if (t != null) {
				text = message + '\n' + android.util.Log.getStackTraceString(t);
			}
			android.util.Log.println(priority, tag, text);
		}

		if (reportActive && priority >= reportLevel) {
			final LogEntry entry = new LogEntry();
			entry.setLevel(priority);
			entry.setTag(tag);
			entry.setTime(System.currentTimeMillis());
			entry.setMessage(message);
			entry.setException(t);
			LogSerializer.writeLogEntry(entry);
		}
	}

	private static int parseLevel(final String name, final int defaultLevel) {
		if (name == null) {
			return defaultLevel;
		}
		final String value = name.trim().toUpperCase();
		if ("VERBOSE".equals(value)) {
			return android.util.Log.VERBOSE;
		} else if ("DEBUG".equals(value)) {
			return android.util.Log.DEBUG;
		} else if ("INFO".equals(value)) {
			return android.util.Log.INFO;
		} else if ("WARN".equals(value)) {
			return android.util.Log.WARN;
		} else if ("ERROR".equals(value)) {
			return android.util.Log.ERROR;
		} else if ("ASSERT".equals(value)) {
			return android.util.Log.ASSERT;
		}
		return defaultLevel;
	}

}
