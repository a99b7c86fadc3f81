/*
 * Installs itself as the process-wide default uncaught-exception handler and turns throwables into
 * ReportData objects handed to the injected CrashReportSender. init must run before getInstance or
 * setEnabled. The constructor keeps the previous default handler, so uncaught errors still reach
 * it after a report is attempted. Each report holds the stack traces of the whole cause chain, the
 * device model and caller-supplied custom data, plus a one-line reference built from the exception
 * name and one chosen frame. reportException sends from a background thread, while
 * uncaughtException sends on the failing thread.
 */
package com.belnolix.android.crashreport;

import android.content.Context;
import android.os.Build;

import com.google.inject.Injector;
import com.belnolix.android.androlog.Log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

public class ErrorReporter implements Thread.UncaughtExceptionHandler {
	private static ErrorReporter instance;
	private final Context context;
	private final Map<String, String> customData = Collections.synchronizedMap(new HashMap<String, String>());
	private final Thread.UncaughtExceptionHandler defaultHandler;
	private boolean debugMode;
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private boolean includeLogs;

	/**
	 * Skips index 0, which is the exception header, and blank lines. Returns the first line
	 * containing the package prefix tested below; otherwise it returns the second line, trimmed
	 * and with a leading space.
	 */
	private String findOvhFrame(String[] calltrace) {
		String ovhLine = null;
		for (int i = 1; i < calltrace.length; i++) {
			if (calltrace[i] == null || calltrace[i].trim().equals("")) {
				continue;
			}
			if (calltrace[i].trim().contains("at com.belnolix")) {
				ovhLine = calltrace[i];
				break;
			}
		}
		if (ovhLine == null && calltrace.length >= 2) {
			ovhLine = " " + calltrace[1].trim();
		}
		return ovhLine;
	}

	/**
	 * Starts true, changes only through static setEnabled, and is checked by both reportException
	 * and uncaughtException.
	 */
	private boolean enabled = true;

	public static void init(Context context) {
		ErrorReporter.instance = new ErrorReporter(context);
	}

	/**
	 * Whatever handler was the default at construction becomes the one passToDefault forwards to.
	 */
	public ErrorReporter(Context c) {
		this.context = c;
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static ErrorReporter getInstance() {
		if (instance == null) {
			throw new IllegalStateException("Must call ErrorReporter.init(Context) before getInstance()");
		}
		return instance;
	}

	/**
	 * Same as getInstance(), the name some callers use.
	 */
	public static ErrorReporter getInstance2() {
		return getInstance();
	}

	private void passToDefault(Thread t, Throwable e) {
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(t, e);
		}
	}

	public static void setEnabled(boolean enabled) {
		ErrorReporter.getInstance().enabled = enabled;
	}

	/**
	 * For a header such as "java.lang.IllegalStateException: boom<br>" this returns
	 * "java.lang.IllegalStateException". A header with no colon after its first character gives
	 * null.
	 */
	private String extractExceptionName(String[] calltrace) {
		if (calltrace[0] != null && calltrace[0].indexOf(':') > 0) {
			String[] exceptionFirstLine = calltrace[0].split(":");
			if (exceptionFirstLine.length > 0) {
				String exceptionName = exceptionFirstLine[0];
				return exceptionName;
			} else {
				return null;
			}
		}
		return null;
	}

	protected ReportData buildReport(Injector injector, Throwable error) {
		ReportData report = injector.getInstance(ReportData.class);
		report.setReportType("BUG");
		report.setComments("Automatic Error Report");
		// debugMode adds the system info and includeLogs adds the logs.
		if (debugMode) {
			report.enableSystemInfo();
		}
		if (includeLogs) {
			report.enableLogs();
		}
		// The trace already has "<br>" before each newline, so it can go straight into the HTML
		// body.
		String calltrace = stackTraceOf(error);
		String body = buildBody(calltrace);
		report.setReport(body);
		String summary = buildSummary(calltrace);
		report.setReference(summary);
		return report;
	}

	protected String buildBody(String calltrace) {
		StringBuilder build = new StringBuilder();
		build.append("<b>PHONE MODEL</b> : <br>\n");
		build.append(Build.MODEL);
		build.append("\n\n<br>");
		build.append("<b>STACK TRACE</b> : <br>\n");
		build.append(calltrace);
		build.append("\n\n<br>");
		build.append("<b>CUSTOM DATA</b> : <br>\n");
		build.append("\n<br>");
		// Iterating a synchronizedMap view needs an explicit lock on the map, or a concurrent
		// putCustomData could break the loop.
		synchronized (customData) {
			for (Map.Entry<String, String> entry : customData.entrySet()) {
				build.append(entry.getKey());
				build.append(" : ");
				build.append(entry.getValue());
				build.append("\n<br>");
			}
		}
		return build.toString();
	}

	public void putCustomData(String key, String value) {
		customData.put(key, value);
	}

	/**
	 * For caught exceptions. Nothing is queued when reporting is disabled, and any failure while
	 * sending is only printed.
	 */
	public void reportException(final Throwable e) {
		if (enabled) {
			executor.execute(new Runnable() {
				@Override
				public void run() {
					try {
						System.out
								.println("XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX "
										+ e.getMessage());
						sendReport(e);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Splits the HTML trace into lines, then takes the exception name, or the whole first line if
	 * there is no name, and appends the chosen frame. Every "<br>" is then removed, giving a
	 * single reference line.
	 */
	protected String buildSummary(String calltrace) {
		String[] calltraceAsArray = calltrace.split("\\n");
		String summary = extractExceptionName(calltraceAsArray);
		if (summary == null) {
			summary = calltraceAsArray[0];
		}
		summary += findOvhFrame(calltraceAsArray);
		summary = summary.replaceAll("<br>", "");
		return summary;
	}

	/**
	 * Synchronized so reports from the background executor and from crashing threads are built and
	 * sent one at a time. A null throwable is ignored.
	 */
	protected synchronized void sendReport(Throwable error) {
		Injector injector = RoboGuice.getInjector(context);
		if (injector == null) {
			Log.e(this, "Application's injector is null");
		} else if (error != null) {
			ReportData report = buildReport(injector, error);
			injector.getInstance(CrashReportSender.class).send(report);
		}
	}

	public void setIncludeLogs(boolean includeLogs) {
		this.includeLogs = includeLogs;
	}

	/**
	 * Prints the throwable's trace and then each cause's trace in turn, and places "<br>" before
	 * every newline.
	 */
	protected String stackTraceOf(Throwable e) {
		StringWriter error = new StringWriter();
		PrintWriter printWriter = new PrintWriter(error);
		while (e != null) {
			e.printStackTrace(printWriter);
			e = e.getCause();
		}
		String trace = error.toString();
		trace = trace.replaceAll("\\n", "<br>\n");
		printWriter.close();
		return trace;
	}

	/**
	 * The report is sent on the failing thread before the previous handler receives the throwable.
	 * Any exception thrown while sending still lets the throwable reach that handler.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		if (enabled) {
			try {
				sendReport(e);
				passToDefault(t, e);
			} catch (Exception supressed) {
				passToDefault(t, e);
			}
		} else {
			passToDefault(t, e);
		}
	}

}
