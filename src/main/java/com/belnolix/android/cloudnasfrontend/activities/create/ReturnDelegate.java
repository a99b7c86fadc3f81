/*
 * Turns the outcome of the login started by ReturnActivity into the next screen. On success the
 * returned Solvelia is copied into the activity's WebDAV connection and its credential password
 * becomes the process-wide default Authenticator. FileExplorerActivity is then opened when the
 * connection has both an email and a password. Failures become toasts and crash reports, chosen by
 * the string resource id.
 */
package com.belnolix.android.cloudnasfrontend.activities.create;

import android.content.Intent;

import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

public class ReturnDelegate {

	/**
	 * Holds only static methods, so no instance is needed.
	 */
	protected ReturnDelegate() {
	}

	private static void goToFileExplorer(ReturnActivity activity,
			LoginResults results) {

		Solvelia solvelia = results.getSolvelia();

		ReturnDelegate.initWebDavConnection(activity, solvelia);

		ReturnDelegate.initThumbnailAuthentication(solvelia);

		// Published items are appended to the connection's existing list rather than replacing it;
		// a null or empty list adds nothing.
		if ((solvelia.getPublishedItem() != null)
				&& (!solvelia.getPublishedItem().isEmpty())) {
			activity.webDavConnection.getPublishedItem().addAll(
					solvelia.getPublishedItem());
		}

		// Checked after setFromSolvelia, so a Solvelia without an email or password is reported as
		// an incomplete NAS account.
		if ((activity.webDavConnection.getEmail() == null)
				|| (activity.webDavConnection.getPassword() == null)) {
			returnPostError(activity,
					R.string.identification_error_nasaccountincomplete,
					new Exception("WebDavConnection incomplete"));
		} else {

			ReturnDelegate.gotToFileExplorer(activity);
		}
	}

	private static void gotToFileExplorer(ReturnActivity activity) {
		Intent intent = new Intent();

		intent.setClass(activity, FileExplorerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// When the application is not continuable, nothing happens and the calling activity stays
		// open.
		if (((CloudNasFrontEndApplication) activity.getApplication())
				.isContinuable()) {
			activity.startActivity(intent);

			activity.finish();
		}
	}

	private static void initThumbnailAuthentication(Solvelia solvelia) {
		final String authentPass = solvelia.getCredentialPassword();
		// Sets the default for the whole JVM and replaces any earlier one; every authentication
		// request gets an empty user name and the password captured here.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				return new PasswordAuthentication("", authentPass
						.toCharArray());
			}
		});
	}

	private static void initWebDavConnection(ReturnActivity activity,
			Solvelia solvelia) {
		activity.webDavConnection.setFromSolvelia(solvelia);
	}

	protected static void returnPostError(ReturnActivity activity,
			int idRessourceError, Exception e) {
		// Example: id 0 skips every toast and only sends e to the crash reporter. The
		// unknown-error id shows e's message as the detail and also reports e. Any other id shows
		// just the string.
		if (idRessourceError == R.string.identification_error_accountsuspended) {
			ToastMessage
					.toast(activity, activity.getResources().getString(
							idRessourceError), "");
		} else if (idRessourceError == R.string.identification_error_unknown) {
			ToastMessage.toast(activity, activity.getResources().getString(
					idRessourceError), e.getMessage());
			ErrorReporter.getInstance().reportException(e);
		} else {
			if (idRessourceError != 0) {
				ToastMessage
						.toast(activity, activity.getResources().getString(
								idRessourceError), "");
			}
			if (idRessourceError == 0) {
				ErrorReporter.getInstance().reportException(e);
			}
		}
	}

	protected static void returnPostExecute(ReturnActivity activity,
			LoginResults results) {

		// A null result, or one without a Solvelia, is treated as an incomplete account.
		if ((results != null) && (results.getSolvelia() != null)) {
			ReturnDelegate.goToFileExplorer(activity, results);
		} else {
			returnPostError(activity,
					R.string.identification_login_creer_cloud_info,
					new Exception("Account incomplete"));
		}
	}
}
