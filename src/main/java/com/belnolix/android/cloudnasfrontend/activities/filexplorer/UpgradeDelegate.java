/*
 * Asks the user to confirm, then fetches a web-app token on a background thread and opens an
 * upgrade page in a browser. The OK button shows a progress dialog and starts an AsyncTask that
 * reads the activity's cloudnasProxy. Its result goes back to the main thread, which adds
 * daoConnection details to the URL and fires an ACTION_VIEW intent. If the token lookup fails, the
 * site's front page opens instead. If the account was deleted, the stored account is also removed.
 */
package com.belnolix.android.cloudnasfrontend.activities.filexplorer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.ws.api.OvhWsException;

public class UpgradeDelegate {

	/**
	 * Holds no state; callers use the static upgrade method.
	 */
	protected UpgradeDelegate() {
	}

	/**
	 * The activity's cloudnasProxy field is read on the worker thread, so it must be set before
	 * the user presses OK.
	 */
	public static void upgrade(final FileExplorerActivity fileExplorerActivity) {

		AlertDialog dialog = new AlertDialog.Builder(fileExplorerActivity)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						final ProgressDialog progressDialog = ProgressDialog.show(fileExplorerActivity, "", fileExplorerActivity.getResources().getString(
								R.string.fileexplorer_progresstitle));
						new AsyncTask<Void, Void, String>() {

							@Override
							protected String doInBackground(Void... params) {
								// The token stays null when either exception is caught, and
								// onPostExecute then opens the fallback page.
								String token = null;

								try {
									token = fileExplorerActivity.cloudnasProxy.getWebAppToken();
								}
								catch (OvhWsException e) {
									Log.e("solveLia", "Error retrieving webapp token ", e);
									ErrorReporter.getInstance().reportException(e);
								}
								catch (DeletedAccountException e) {
									ErrorReporter.getInstance().reportException(e);
									Log.e("solveLia", "send publication error", e);
									// The local account is removed as well, and the null token
									// still leads to the fallback page.
									Authenticator.removeAccount(fileExplorerActivity.getBaseContext());
								}
								return token;
							}

							@Override
							protected void onPostExecute(String token) {
								super.onPostExecute(token);
								// Runs on the main thread, so the progress dialog closes before
								// the browser starts.
								progressDialog.dismiss();
								if (token != null) {
									String url = "https://cloudstore.example/home/logcheck.php?action=upgrade";
									// Token and email are added only when a connection is known;
									// otherwise the upgrade URL opens without them, even though a
									// token was fetched.
									if (fileExplorerActivity.daoConnection != null) {
										url += "&token=" + token;
										url += "&email=" + fileExplorerActivity.daoConnection.getEmail();
									}

									Log.d("solveLia", "Redirecting to upgrade url");

									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(url));
									fileExplorerActivity.startActivity(intent);
								}
								else {
									// Fallback for any failed token lookup.
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse("https://cloudstore.example/"));
									fileExplorerActivity.startActivity(intent);

								}
							}

						}.execute();

					}
				}).create();
		dialog.setMessage(fileExplorerActivity.getResources().getString(R.string.accountchoose_webredirectionupgrade));
		dialog.show();
	}
}
