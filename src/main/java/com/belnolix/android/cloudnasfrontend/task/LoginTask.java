/*
 * Runs the account login on a background thread by delegating to the ConnectionManager built from
 * the proxy, the saved accounts and the DAO connection, then passes the outcome to the login
 * callback. The manager's error code and error are copied into fields right after login returns.
 * onPostExecute uses error alone to choose between the success and failure callbacks.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.os.AsyncTask;

import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskLogin;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

public class LoginTask extends AsyncTask<LoginParameters, Void, LoginResults> {
	private final CloudnasProxy cloudnas;
	private final SavedAccountManager savedAccountManager;
	private final DaoConnection webDavConnection;

	private final ASyncTaskLogin async;
	private Exception error;
    private int errorCode;
	
	public LoginTask(
			CloudnasProxy cloudnas, SavedAccountManager savedAccountManager,
			DaoConnection connectionHandler, ASyncTaskLogin async) {
		this.async = async;
		this.cloudnas = cloudnas;
		this.savedAccountManager = savedAccountManager;
		this.webDavConnection = connectionHandler;
	}

	@Override
	protected LoginResults doInBackground(LoginParameters... params) {
        ConnectionManager connectionManager = ConnectionManager.getInstance(cloudnas, savedAccountManager, webDavConnection);
        LoginResults loginResults = connectionManager.login(params);
        // Read after login returns, so both values come from this login call.
        errorCode = connectionManager.getErrorCode();
        error = connectionManager.getError();
        return loginResults;
	}

	@Override
	protected void onPostExecute(LoginResults result) {
		super.onPostExecute(result);
		// A cancelled task reports nothing, neither success nor failure.
		if (async != null && !isCancelled()) {
			if (error == null) {
                async.postExecute(result);
			} else {
                // The failure callback receives the manager's numeric code along with the
                // exception.
                async.postError(errorCode, error);
			}
		}
	}
}
