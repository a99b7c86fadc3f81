/*
 * Handles a deep link that returns from a web flow. An upgrade link leaves this screen open; any
 * other intent sends the user to LoginActivity and closes this screen. A create link first stores
 * the returned uid as the saved account. It then starts an asynchronous LoginTask with the sid,
 * uid and tid query parameters, and the task's success and error callbacks go to ReturnDelegate,
 * which reads the injected fields directly.
 */
package com.belnolix.android.cloudnasfrontend.activities.create;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.CrashReportSender;
import com.belnolix.android.errors.AppException;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskLogin;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.task.LoginTask;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

import roboguice.activity.RoboActivity;

public class ReturnActivity extends RoboActivity {

	@Inject
	protected CrashReportSender errorReportSender;

	@Inject
	protected ApplicationsCommonProxy applicationCommon;
	@Inject
	protected CloudnasProxy cloudnas;
	@Inject
	protected SavedAccountManager savedAccountManager;

	/** The web dav connection. */
	@Inject
	protected DaoConnection webDavConnection;

	/**
	 * Click handler for the returnweb layout; it closes the screen that the upgrade path leaves
	 * open.
	 */
	public void dismiss(View view) {
		finish();
	}

	private void loginProcess(final String sid, final String uid,
			final String tid) {
		// Both sid and uid must be non-null and not blank, while tid is passed on even when null.
		// Otherwise the failure goes to ReturnDelegate with id 0 and no exception, which skips the
		// toast and only reaches the crash reporter.
		if ((sid != null) && (!sid.trim().equals(""))
				&& (uid != null) && (!uid.trim().equals(""))) {
			LoginParameters param = new LoginParameters();
			param.setNic(uid);
			param.setSessionId(sid);
			param.setTokenId(tid);

			LoginTask task = new LoginTask(this.cloudnas,this.savedAccountManager,this.webDavConnection,new ASyncTaskLogin() {

				@Override
				public void postError(int idRessourceError, Exception e) {
					ReturnDelegate.returnPostError(ReturnActivity.this,
							idRessourceError, e);
				}

				@Override
				public void postExecute(LoginResults results) {
					ReturnDelegate.returnPostExecute(
							ReturnActivity.this, results);
				}
			});
			task.execute(new LoginParameters[] { param });
		} else {
			ReturnDelegate.returnPostError(ReturnActivity.this, 0, null);
		}

	}

	private void returnFromCreateAccount(Uri data) {
		String sid = data.getQueryParameter("sid");
		String uid = data.getQueryParameter("uid");
		String tid = data.getQueryParameter("tid");

		// The account is saved before the login starts, so the uid stays stored even if the login
		// then fails.
		this.saveAccount(uid);

		this.loginProcess(sid, uid, tid);
	}

	private void saveAccount(String uid) {
		if ((uid != null) && (!uid.trim().equals(""))) {
			try {
				this.savedAccountManager.clearAccount();
				this.savedAccountManager.getAccount().setLogin(uid);
				this.savedAccountManager.saveAccount();
			} catch (AppException e) {
				// A failure to save is only logged, and the login below still runs.
				Log.e("solveLia", "Crypto Exception ", e);
			}
		}
	}

	private static final String SCHEME_CREATE = "example-app://create.example";

	private static final String SCHEME_UPGRADE = "example-app://upgrade.example";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.returnweb);
		// Stays false unless the upgrade link matches; its value decides below whether control
		// passes to LoginActivity.
		boolean canContinueStanderProcess = false;
		Uri data;
		if ((this.getIntent() != null) && (this.getIntent().getData() != null)) {
			data = this.getIntent().getData();

			if ((data != null) && data.toString().startsWith(SCHEME_UPGRADE)) {

				canContinueStanderProcess = true;

			} else if ((data != null)
					&& data.toString().startsWith(SCHEME_CREATE)) {
				returnFromCreateAccount(data);
			}
		}

		// Runs for a create link too, right after the login task has been started, and also when
		// there is no intent data or the link matches neither scheme.
		if (!canContinueStanderProcess) {
			Intent intent = new Intent();

			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setClass(this, LoginActivity.class);
			this.startActivity(intent);
			finish();
		}

	}
}
