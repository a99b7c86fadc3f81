/*
 * Sends crash reports through the injected web-service proxy and keeps the ones that fail as
 * serialized files in the app's private storage, so they can be retried later. send tries the
 * given report first. On a service error it writes that report to a file and prunes the stored set
 * to the injected limit. On success it replays the stored files, deleting each one once it is
 * accepted. sendAsync queues send on one background thread, and send is synchronized, so calls on
 * this instance never overlap.
 */
package com.belnolix.android.crashreport;

import android.content.Context;

import com.google.inject.BindingAnnotation;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.ws.api.OvhWsException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@Singleton
public class CrashReportSender {

	/**
	 * Matches stored reports by the same prefix and ".log" suffix that storeReport uses to build
	 * file names.
	 */
	private static final FilenameFilter reportFilter = new FilenameFilter() {
		@Override
		public boolean accept(File dir, String name) {
			return name.endsWith(".log") && name.startsWith("ovh_error_report_");
		}
	};

	/**
	 * Reads one stored file from app-private storage by name and deserializes it, returning null
	 * on any checked failure. A missing file is only logged, but an unreadable or incompatible
	 * file is deleted so later passes skip it.
	 */
	protected static ReportData loadReport(Context context, String report) {
		ObjectInputStream inStream = null;
		FileInputStream inFile = null;
		try {
			inFile = context.openFileInput(report);
			inStream = new ObjectInputStream(inFile);
			Object result = inStream.readObject();
			// A ClassCastException here is not caught locally; it reaches the RuntimeException
			// handler in sendStoredReports, which deletes the file.
			ReportData errorReport = (ReportData) result;
			return errorReport;
		} catch (FileNotFoundException e) {
			Log.d("com.belnolix.android.common", "Failed to load crash report for " + report, e);
		} catch (IOException e) {
			Log.d("com.belnolix.android.common", "Failed to load crash report for " + report, e);
			deleteReport(context, report);
		} catch (ClassNotFoundException e) {
			Log.d("com.belnolix.android.common", "Failed to load crash report for " + report, e);
			deleteReport(context, report);
		} finally {
			if (inStream != null) {
				try {
					inStream.close();
				} catch (IOException e) {
					Log.d("com.belnolix.android.common", "Failed to load crash report for " + report, e);
				}
			}
			if (inFile != null) {
				try {
					inFile.close();
				} catch (IOException e) {
					Log.d("com.belnolix.android.common", "Failed to load crash report for " + report, e);
				}
			}
		}
		return null;
	}

	/**
	 * Null context or name is ignored, and a failed delete is only logged, so callers never see an
	 * error from deletion.
	 */
	private static void deleteReport(Context context, String report) {
		if (context != null && report != null) {
			if (!context.deleteFile(report)) {
				Log.w("com.belnolix.android.common", "Could not delete error report : " + report);
			}
		}
	}

	@Inject
	private ApplicationsCommonProxy proxy;

	@Inject
	private Context context;

	@BindingAnnotation
	@Target({ ElementType.FIELD, ElementType.PARAMETER })
	@Retention(RetentionPolicy.RUNTIME)
	public @interface ReportLimit {
	}

	/**
	 * Number of stored files trimReports keeps, supplied by whatever the injector binds to the
	 * ReportLimit annotation.
	 */
	@Inject
	@ReportLimit
	private Integer maxReports;

	/**
	 * A single worker runs queued sendAsync tasks one after another, in the order they were
	 * submitted.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Joins date, report, logs and system info into one text, using "<br/>\n" between them, and
	 * passes it to the proxy together with the other report fields. An OvhWsException from the
	 * proxy propagates, and callers use it to decide whether to store the report or stop
	 * replaying.
	 */
	private void sendReport(ReportData report) throws OvhWsException {
		String reportStr;
		reportStr = report.getDate() + "<br/>\n";
		reportStr += report.getReport() + "<br/>\n";
		reportStr += report.getLogs() + "<br/>\n";
		reportStr += report.getSystemInfo();
		proxy.report(report.getPlatform(), report.getApplicationName(), report.getApplicationVersion(),
				report.getCustomerUuid(), report.getAccount(), "", "", report.getReference(), report.getReportType(),
				reportStr, report.getComments());
	}

	/**
	 * Relies on listReportFiles' descending order: with a limit of 3 and five names, indices 4 and
	 * 3 are deleted and the first three names stay.
	 */
	protected void trimReports() {
		String[] reports = listReportFiles();
		if (reports.length > maxReports) {
			for (int i = reports.length - 1; i >= maxReports; i--) {
				deleteReport(context, reports[i]);
			}
		}
	}

	public synchronized void send(ReportData report) {
		try {
			sendReport(report);
		} catch (OvhWsException e1) {
			Log.d("com.belnolix.android.common", "Error trying to send the error report", e1);
			// Returning here skips the replay, since the service has just failed for this report.
			storeReport(report);
			return;
		}
		sendStoredReports();
	}

	/**
	 * Replays stored files in listing order and stops at the first failure. A service error leaves
	 * that file in place for a later attempt. A RuntimeException deletes the file before stopping.
	 * A file that loads as null is left alone, and the loop moves on.
	 */
	public void sendStoredReports() {
		// Sending back the stored error reports if any
		if (context != null) {
			String[] reports = listReportFiles();
			for (String report : reports) {
				Log.d("com.belnolix.android.common", "Sending file " + report);
				try {
					Log.d("com.belnolix.android.common", "Loading file " + report);
					ReportData error = loadReport(context, report);
					if (error != null) {
						Log.d("com.belnolix.android.common", "Loading complete, sending report" + report);
						sendReport(error);
						Log.d("com.belnolix.android.common", "Sending report complete, deleting file " + report);
						deleteReport(context, report);
						Log.d("com.belnolix.android.common", "Deleting complete... next..." + report);
					}
				} catch (RuntimeException re) {
					Log.d("com.belnolix.android.common", "Failed to send crash reports for " + report, re);
					deleteReport(context, report);
					break;
				} catch (OvhWsException e) {
					Log.d("com.belnolix.android.common", "Failed to send crash report for " + report, e);
					break;
				}
			}
			Log.d("com.belnolix.android.common", "#checkAndSendReports - finish");
		}
	}

	/**
	 * Returns at once; the report is sent, or stored, later on the executor thread.
	 */
	public void sendAsync(final ReportData report) {
		executor.execute(new Runnable() {
			@Override
			public void run() {
				send(report);
			}
		});
	}

	/**
	 * The file name comes from fileDate, so a report with the same fileDate overwrites an earlier
	 * one. Trimming runs even when the write failed.
	 */
	protected void storeReport(ReportData report) {
		if (context != null) {
			OutputStream outFile = null;
			try {
				outFile = context.openFileOutput("ovh_error_report_" + report.fileDate
						+ ".log", Context.MODE_PRIVATE);
				ObjectOutputStream outStream = new ObjectOutputStream(outFile);
				outStream.writeObject(report);
			} catch (FileNotFoundException fileNotFound) {
				Log.e("com.belnolix.android.common", "Error trying to store the error report, giving up...", fileNotFound);
			} catch (IOException io) {
				Log.e("com.belnolix.android.common", "Error trying to store the error report, giving up...", io);
			} finally {
				if (outFile != null) {
					try {
						outFile.close();
					} catch (IOException e) {
						Log.e("com.belnolix.android.common", "Error trying to store the error report, giving up...", e);
					}
				}
			}
			trimReports();
		}
	}

	/**
	 * Never returns null: the result is empty when there is no context, no files directory, or
	 * when the listing fails.
	 */
	protected String[] listReportFiles() {
		String[] reports = new String[0];
		if (context == null) {
			Log.d("com.belnolix.android.common", "Trying to get error reports but app is not initizalied.");
		} else {
			File dir = context.getFilesDir();
			if (dir == null) {
				Log.d("com.belnolix.android.common", "Trying to get error reports but app is not initizalied.");
			} else {
				Log.d("com.belnolix.android.common", "Looking for error files in " + dir.getAbsolutePath());
				reports = dir.list(reportFilter);
				if (reports != null) {
					// Reverse name order, so a name ending in "2.log" comes before one ending in
					// "1.log".
					Arrays.sort(reports, Collections.reverseOrder());
				}
			}
			if (reports == null) {
				reports = new String[0];
			}
		}
		return reports;
	}
}
