/*
 * Runs the login screen: it inflates the layout, checks crash reports and the licence, and then
 * passes control to LoginDelegate, which either redirects, logs in automatically or waits for the
 * user. The button handlers below are thin entry points into LoginDelegate. The three task
 * callbacks report results back through toasts, form restores or ASyncTaskDelegate. activityTask
 * holds the form's view references and the progress flags, and it is returned from
 * onRetainNonConfigurationInstance so that a recreated activity keeps the in-progress state.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.CrashReportSender;
import com.belnolix.android.errors.AppException;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskLogin;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskVoid;
import com.belnolix.android.cloudnasfrontend.databinding.ActivityLoginBinding;
import com.belnolix.android.cloudnasfrontend.dialogs.LicenceDialog;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.Licence;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.android.cloudnasfrontend.webservice.ApplicationsCommonProxy;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;

import roboguice.activity.RoboActivity;

public class LoginActivity extends RoboActivity {
    /**
     * Holds the form controls and progress flags. LoginDelegate.saveControls fills the view fields
     * from the binding, and disableForm and restoreForm toggle them, so those two must not run
     * before saveControls.
     */
    protected class ActivityTask {
        protected EditText txtLogin;
        protected EditText txtPassword;
        protected Button btnCreer;
        protected Button btnLogin;
        protected Button btnPassword;
        protected ProgressBar progressBar;
        protected TextView txtLoginPending;
        protected Button btnResendActivation;
        protected Button btnCancelIdentification;

        /**
         * Set true by LoginDelegate when it starts a task and reset to false by the password and
         * resend callbacks. After a configuration change, autoLogin reads it to choose between
         * disableForm and restoreForm.
         */
        protected boolean isInProgress;
        /**
         * Set to true by LoginDelegate.cancelIdentification before it cancels the running task.
         */
        protected boolean isCancelled;
    }

    public static final int RETURN_CODE = 0x348;
    /**
     * Assigned in onCreate before restoreFromObject runs. LoginDelegate reads every form view
     * through binding.loginCommon.
     */
    ActivityLoginBinding binding;

    @Inject
    protected CloudnasProxy cloudnas;
    @Inject
    protected SavedAccountManager savedAccountManager;
    @Inject
    protected ApplicationsCommonProxy applicationCommon;
    @Inject
    protected DaoConnection webDavConnection;
    @Inject
    protected CrashReportSender errorReportSender;
    @Inject
    protected SharedPreferences sharedPreferences;
    @Inject
    protected PinCodeManager pinCodeManager;

    /**
     * Null until autoLogin either takes the retained instance or creates a new one. The callbacks
     * dereference it without a null check.
     */
    protected ActivityTask activityTask;
    /**
     * Holds the most recently started task. cancelIdentification cancels it only while its status
     * is RUNNING.
     */
    protected AsyncTask currentTask;
    protected boolean hasUpdatePopupBeenShown = false;
    /**
     * Copied from the text fields by LoginDelegate before it validates them. They keep their
     * previous value when a field's text is null.
     */
    protected String login = null;
    protected String password = null;
    /**
     * Set only when a retained ActivityTask is reused after recreation.
     */
    protected boolean isInProgress = false;
    protected Licence licence;

    public void cancelIdentification(View view) {
        LoginDelegate.cancelIdentification(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // autoLogin gets this object back through getLastNonConfigurationInstance. A retained task
        // therefore skips auto-login and only rebuilds the form state.
        return activityTask;
    }

    public void createAccount(View view) {
        LoginDelegate.createAccount(this, view);
    }

    public void loginClicked(View view) {
        LoginDelegate.loginClicked(this);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Called before activation
     *
     * @param savedInstanceState the bundle object
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // inflate activity
        binding = DataBindingUtil.setContentView(this, R.layout.activity_login);
        // Must come after setContentView, because the checks it triggers read binding.
        restoreFromObject();
    }

    public void passwordReminder(View view) {
        LoginDelegate.passwordReminder(this);
    }

    public void resendActivation(View view) {
        LoginDelegate.resendActivation(this);
    }

    private void restoreFromObject() {
        //Check if all crash reports have been sent
        ErrorReportCheckDelegate.checkErrorReport(errorReportSender);
        //Check licence
        // Accepting lets the login go on; refusing leaves the app.
        if (!LicenceDelegate.checkLicence(this, new LicenceDialog.LicenceListener() {
            @Override
            public void accept() {
            }

            @Override
            public void refuse() {
                finish();
            }
        }, sharedPreferences)) {
            // Reached when checkLicence returns false. The saved account is cleared and then
            // refilled with only its login, so the password and any stored token are dropped. With
            // no password, autoLogin later only prefills the login field.
            try {
                String currentLogin = savedAccountManager.getAccount().getLogin();
                savedAccountManager.clearAccount();
                savedAccountManager.getAccount().setLogin(currentLogin);
                savedAccountManager.saveAccount();
            } catch (AppException e) {
                // A failure in the account manager is logged, and the WebDAV connection is still
                // cleaned below.
                Log.e("solveLia", "Crypto Exception ", e);
            }
            webDavConnection.cleanWebDavConnection();
            binding.loginCommon.txtPassword.clearComposingText();
        }
        // Either redirects to the file explorer or starts auto-login. See
        // LoginDelegate.restoreFromObject.
        LoginDelegate.restoreFromObject(this);
    }

    /**
     * Passed to every LoginTask the delegate starts. Both outcomes are forwarded to
     * ASyncTaskDelegate with this activity.
     */
    protected ASyncTaskLogin asynclogin = new ASyncTaskLogin() {
        @Override
        public void postError(int statusCode, Exception exception) {
            ASyncTaskDelegate.loginPostError(LoginActivity.this, statusCode, exception);
        }

        @Override
        public void postExecute(LoginResults result) {
            ASyncTaskDelegate.loginPostExecute(LoginActivity.this, result);
        }
    };

    /**
     * Callback for PasswordRemindTask. Success and error both toast, re-enable the form and clear
     * isInProgress. The error toast appends exception.getMessage().
     */
    protected ASyncTaskVoid asyncpassword = new ASyncTaskVoid() {
        @Override
        public void postExecute() {
            ToastMessage.toast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.password_reminder_done), "");
            LoginDelegate.restoreForm(LoginActivity.this);
            activityTask.isInProgress = false;
        }

        @Override
        public void postError(int statusCode, Exception exception) {
            ToastMessage.toast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.password_reminder_error), exception.getMessage());
            LoginDelegate.restoreForm(LoginActivity.this);
            activityTask.isInProgress = false;
        }
    };
    /**
     * Callback for ResendActivationTask, following the same pattern: toast, restore the form and
     * clear isInProgress on either outcome.
     */
    protected ASyncTaskVoid asyncresend = new ASyncTaskVoid() {
        @Override
        public void postExecute() {
            ToastMessage.toast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.activation_email_done), "");
            LoginDelegate.restoreForm(LoginActivity.this);
            activityTask.isInProgress = false;
        }

        @Override
        public void postError(int statusCode, Exception exception) {
            ToastMessage.toast(LoginActivity.this, LoginActivity.this.getResources().getString(R.string.activation_email_error), exception.getMessage());
            LoginDelegate.restoreForm(LoginActivity.this);
            activityTask.isInProgress = false;
        }
    };
}
