/*
 * Drives the LoginActivity screen through static helpers that read and write the activity's fields
 * directly. restoreFromObject is the entry point: it shows greetings, then either forwards to
 * FileExplorerActivity when the WebDAV connection already holds an email and password, or calls
 * autoLogin. autoLogin reuses a retained ActivityTask or builds a new one, then tries to restore a
 * saved token before falling back to a network LoginTask. The button handlers validate the text
 * fields, start LoginTask, PasswordRemindTask or ResendActivationTask, and keep the task in
 * currentTask. disableForm and restoreForm switch between the input form and the progress view,
 * and both need saveControls to have run first.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.errors.AppException;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.cloudnasfrontend.pojo.Token;
import com.belnolix.android.cloudnasfrontend.task.LoginTask;
import com.belnolix.android.cloudnasfrontend.task.PasswordRemindTask;
import com.belnolix.android.cloudnasfrontend.task.ResendActivationTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;

import java.io.IOException;

public class LoginDelegate {
    /**
     * Every member is static, so the constructor is protected to prevent creating instances from
     * outside the package or subclasses.
     */
    protected LoginDelegate() {
    }

    /**
     * Simulating button clicks
     *
     * @param loginActivity the activity object to be filled
     */
    private static void autoLogin(LoginActivity loginActivity) {
        // Returns what onRetainNonConfigurationInstance gave the previous instance of the
        // activity. It is null on first launch, which is the only case that loads the saved
        // account.
        loginActivity.activityTask = (LoginActivity.ActivityTask) loginActivity.getLastNonConfigurationInstance();
        if (loginActivity.activityTask == null) {
            // saveControls must run before any later disableForm call, because the view fields of
            // a new ActivityTask start out null.
            loginActivity.activityTask = loginActivity.new ActivityTask();
            saveControls(loginActivity);
            // Do the actual loading
            try {
                LocalAccount account = loginActivity.savedAccountManager.getAccount();
                // Three cases. With no saved login, only the pin-code flag is set. With a login
                // but no password, only the login field is prefilled. With both, a token restore
                // or a network login is attempted.
                if (account != null && account.getLogin() != null) {
                    // If we have cached a login and a password, connect with the network
                    LoginParameters parameters = new LoginParameters();
                    parameters.setEmail(account.getLogin());
                    loginActivity.activityTask.txtLogin.setText(account.getLogin());
                    if (account.getPassword() != null) {
                        parameters.setPassword(account.getPassword());
                        loginActivity.activityTask.txtPassword.setText(account.getPassword());
                        // A stored solvelia token restores the session without a network call.
                        // Otherwise a network login runs with the cached credentials.
                        if (isSolveliaRestorable(loginActivity, account.getSolvelia())) {
                            redirectToFileActivities(loginActivity);
                        } else {
                            loginActivity.currentTask = new LoginTask(loginActivity.cloudnas, loginActivity.savedAccountManager,
                                    loginActivity.webDavConnection, loginActivity.asynclogin).execute(parameters);
                            loginActivity.activityTask.isInProgress = true;
                            disableForm(loginActivity);
                            //Run pincode lock
                            loginActivity.pinCodeManager.setLoginPasswordEntered(false);
                        }
                    }
                } else {
                    // With no cached login, the pin-code manager is flagged true, whereas the
                    // cached network login above sets it to false.
                    loginActivity.pinCodeManager.setLoginPasswordEntered(true);
                }
            } catch (AppException e) {
                // An AppException from getAccount is only logged. activityTask and its controls
                // are already set, so the form stays usable.
                Log.e("solveLia", "Error trying to load accounts");
            }
        } else {
            //noinspection ConstantConditions
            loginActivity.isInProgress = loginActivity.activityTask.isInProgress;
            saveControls(loginActivity);
            if (loginActivity.isInProgress) {
                disableForm(loginActivity);
            } else {
                restoreForm(loginActivity);
            }
        }
    }

    public static void cancelIdentification(LoginActivity loginActivity) {
        // The flag is set even when no task exists. cancel(true) is called only for a RUNNING
        // task, so a pending or finished task is left alone. The form is restored in every case.
        loginActivity.activityTask.isCancelled = true;
        if (loginActivity.currentTask != null) {
            if (loginActivity.currentTask.getStatus() == AsyncTask.Status.RUNNING) {
                loginActivity.currentTask.cancel(true);
            }
        }
        restoreForm(loginActivity);
    }

    public static void createAccount (final LoginActivity loginActivity, View v) {
        // Only the OK button is defined, and pressing it opens the web page through an ACTION_VIEW
        // intent with request code 0.
        AlertDialog alertDialog = new AlertDialog.Builder(loginActivity).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent myIntent = new Intent(Intent.ACTION_VIEW);
                myIntent.setData(Uri.parse("https://solvelia.com/"));

                loginActivity.startActivityForResult(myIntent, 0);
            }
        }).create();
        alertDialog.setMessage(loginActivity.getResources().getString(R.string.accountchoose_webredirection));
        alertDialog.show();
    }


    /**
     * The inverse of restoreForm: inputs are disabled, the action buttons are hidden, and the
     * progress bar, pending text and cancel button are shown.
     */
    public static void disableForm(LoginActivity loginActivity) {
        loginActivity.activityTask.txtLogin.setEnabled(false);
        loginActivity.activityTask.txtPassword.setEnabled(false);

        loginActivity.activityTask.btnCreer.setVisibility(View.GONE);
        loginActivity.activityTask.btnLogin.setVisibility(View.GONE);
        loginActivity.activityTask.btnPassword.setVisibility(View.GONE);
        loginActivity.activityTask.btnResendActivation.setVisibility(View.GONE);

        loginActivity.activityTask.progressBar.setVisibility(View.VISIBLE);
        loginActivity.activityTask.txtLoginPending.setVisibility(View.VISIBLE);
        loginActivity.activityTask.btnCancelIdentification.setVisibility(View.VISIBLE);
    }

    /**
     * Returns false without parsing when the string is null or trims to empty, so "   " gives
     * false. A parse or mapping failure is logged and also gives false. On success, both
     * webDavConnection and cloudnas receive the token before true is returned.
     */
    private static boolean isSolveliaRestorable(LoginActivity loginActivity, String solvelia) {
        boolean isRestorable = false;
        ObjectMapper mapper = new ObjectMapper();
        if (solvelia != null) {
            try {
                if (solvelia.trim().length() > 0) {
                    Solvelia solveliaToken = mapper.readValue(solvelia, Solvelia.class);
                    loginActivity.webDavConnection.setFromSolvelia(solveliaToken);
                    // The parsed object is copied field by field into a Token: refresh token,
                    // access token, expiry and type.
                    Token token = new Token();
                    token.setRefreshToken(solveliaToken.getRefreshToken());
                    token.setAccessToken(solveliaToken.getAccessToken());
                    token.setExpiresIn(solveliaToken.getExpiresIn());
                    token.setTokenType(solveliaToken.getTokenType());
                    loginActivity.cloudnas.restoreToken(token);
                    isRestorable = true;
                }
            } catch (JsonParseException e) {
                Log.e("solveLia", "Restoring solvelia account ", e);
            } catch (JsonMappingException e) {
                Log.e("solveLia", "Restoring solvelia account ", e);
            } catch (IOException e) {
                Log.e("solveLia", "Restoring solvelia account ", e);
            }
        }
        return isRestorable;
    }

    /**
     * To do when the login button is clicked
     *
     * @param loginActivity the activity object to do
     */
    protected static void loginClicked(LoginActivity loginActivity) {
        // Do loading of cloudnas and webDav
        try {
            // Store login and password in public variables
            if (loginActivity.binding.loginCommon.txtLogin.getText() != null) {
                loginActivity.login = loginActivity.binding.loginCommon.txtLogin.getText().toString();
            }
            if (loginActivity.binding.loginCommon.txtPassword.getText() != null) {
                loginActivity.password = loginActivity.binding.loginCommon.txtPassword.getText().toString();
            }
            // The login is checked first, then the password, and both failures show the same
            // toast. Only the length is tested, so a single space passes. Nothing is saved when
            // either check fails.
            if (loginActivity.binding.loginCommon.txtLogin.getText() == null || (loginActivity.binding.loginCommon.txtLogin.getText() != null && loginActivity.binding.loginCommon.txtLogin.getText().length() == 0)) {
                ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.identification_error_missing), "");
            } else if (loginActivity.binding.loginCommon.txtPassword.getText() == null || (loginActivity.binding.loginCommon.txtPassword.getText() != null && loginActivity.binding.loginCommon.txtPassword.getText().length() == 0)) {
                ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.identification_error_missing), "");
            } else {
                //Build LoginParameter object
                LoginParameters parameters = new LoginParameters();
                parameters.setEmail(loginActivity.login);
                parameters.setPassword(loginActivity.password);
                //Save login and password for further use
                loginActivity.savedAccountManager.clearAccount();
                LocalAccount account = loginActivity.savedAccountManager.getAccount();
                account.setLogin(loginActivity.login);
                account.setPassword(loginActivity.password);
                loginActivity.savedAccountManager.saveAccount();
                //Reset pincode lock preference
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(loginActivity.getApplicationContext());
                SharedPreferences.Editor prefsEditor = prefs.edit();
                // Turns off the pin-code lock preference in the default shared preferences. apply
                // writes the change asynchronously.
                prefsEditor.putBoolean("parametersCodeLock", false);
                prefsEditor.apply();
                loginActivity.binding.loginCommon.identificationLoginPending.setText(R.string.identification_login_pending);
                disableForm(loginActivity);
                // Kept in currentTask so that cancelIdentification can stop it. Results arrive
                // through the activity's asynclogin callback.
                loginActivity.currentTask = new LoginTask(loginActivity.cloudnas, loginActivity.savedAccountManager, loginActivity.webDavConnection, loginActivity.asynclogin).execute(parameters);
                loginActivity.activityTask.isInProgress = true;
            }
        } catch (AppException e) {
            // Reached when the account manager throws while saving. disableForm comes after the
            // save, so the form is still enabled.
            Log.e("solveLia", "Error trying to load accounts");
        }
    }

    /**
     * Reminding the password
     *
     * @param loginActivity the activity object to be filled
     */
    protected static void passwordReminder(LoginActivity loginActivity) {
        // Only the login is needed. An empty login and one rejected by StringUtils.isValidEmail
        // both show password_reminder_missing. The task receives the login string itself. Any
        // Exception is caught and logged.
        try {
            // Store login in public variable
            if (loginActivity.binding.loginCommon.txtLogin.getText() != null) {
                loginActivity.login = loginActivity.binding.loginCommon.txtLogin.getText().toString();
            }
            if (loginActivity.binding.loginCommon.txtLogin.getText() == null || (loginActivity.binding.loginCommon.txtLogin.getText() != null && loginActivity.binding.loginCommon.txtLogin.getText().length() == 0)) {
                ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.password_reminder_missing), "");
            } else {
                if (!StringUtils.isValidEmail(loginActivity.login)) {
                    ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.password_reminder_missing), "");
                } else {
                    LoginParameters parameters = new LoginParameters();
                    parameters.setEmail(loginActivity.login);
                    disableForm(loginActivity);
                    loginActivity.binding.loginCommon.identificationLoginPending.setText(R.string.identification_processing_pending);
                    loginActivity.currentTask = new PasswordRemindTask(loginActivity.asyncpassword, loginActivity.applicationCommon).execute(loginActivity.login);
                    loginActivity.activityTask.isInProgress = true;
                }
            }
        } catch (Exception e) {
            Log.e("solveLia", "Error trying to send an email to reset accounts password");
        }
    }

    /**
     * Redirecting to another activity
     *
     * @param activity the activity to transfer to
     */
    protected static void redirectToFileActivities(Activity activity) {
        // A share intent carrying EXTRA_STREAM with ACTION_SEND or ACTION_SEND_MULTIPLE is
        // forwarded with its extras and action. Any other intent starts the explorer with no
        // extras. Each branch starts the activity only when the application reports isContinuable;
        // otherwise nothing happens. For example, ACTION_VIEW with a stream extra takes the last
        // branch.
        boolean isContinuable = ((CloudNasFrontEndApplication) activity.getApplication()).isContinuable();
        Bundle b = activity.getIntent().getExtras();
        String action = activity.getIntent().getAction();
        if (b != null && b.containsKey(Intent.EXTRA_STREAM) && Intent.ACTION_SEND.equals(action)) {
            Intent i = new Intent();
            i.setClass(activity, FileExplorerActivity.class);
            i.putExtras(b);
            i.setAction(action);
            if (isContinuable) {
                activity.startActivity(i);
            }
        } else if (b != null && b.containsKey(Intent.EXTRA_STREAM) && Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            Intent i = new Intent();
            i.setClass(activity, FileExplorerActivity.class);
            i.putExtras(b);
            i.setAction(action);
            if (isContinuable) {
                activity.startActivity(i);
            }
        } else {
            // No picture to load, just have to select the files
            Intent intent = new Intent();
            intent.setClass(activity, FileExplorerActivity.class);
            // NEW_TASK combined with CLEAR_TASK clears the existing task, so back navigation from
            // the explorer does not return to this login screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (isContinuable) {
                activity.startActivity(intent);
            }
        }
    }

    public static void resendActivation(LoginActivity loginActivity) {
        // Requires both a non-empty login and a non-empty password, plus a login accepted by
        // isValidEmail. An empty login or an invalid email shows password_reminder_missing, and an
        // empty password shows identification_error_missing. The task is executed with
        // webDavConnection.getId(), not with the login.
        try {
            // Store login in public variable
            if (loginActivity.binding.loginCommon.txtLogin.getText() != null) {
                loginActivity.login = loginActivity.binding.loginCommon.txtLogin.getText().toString();
            }
            if (loginActivity.binding.loginCommon.txtLogin.getText() == null || (loginActivity.binding.loginCommon.txtLogin.getText() != null && loginActivity.binding.loginCommon.txtLogin.getText().length() == 0)) {
                ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.password_reminder_missing), "");
            } else if (loginActivity.binding.loginCommon.txtPassword.getText() == null || (loginActivity.binding.loginCommon.txtPassword.getText() != null && loginActivity.binding.loginCommon.txtPassword.getText().length() == 0)) {
                ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.identification_error_missing), "");
            } else {
                if (!StringUtils.isValidEmail(loginActivity.login)) {
                    ToastMessage.toast(loginActivity, loginActivity.getResources().getString(R.string.password_reminder_missing), "");
                } else {
                    LoginParameters parameters = new LoginParameters();
                    parameters.setEmail(loginActivity.login);
                    disableForm(loginActivity);
                    loginActivity.binding.loginCommon.identificationLoginPending.setText(R.string.identification_processing_pending);
                    loginActivity.currentTask = new ResendActivationTask(loginActivity.asyncresend, loginActivity.cloudnas).execute(loginActivity.webDavConnection.getId());
                    loginActivity.activityTask.isInProgress = true;
                }
            }
        } catch (Exception e) {
            Log.e("solveLia", "Error trying to send an email to reset accounts password");
        }
    }

    /**
     * Re-enables the inputs and shows the create, login and password buttons. It hides the resend
     * button as disableForm does, so neither of them ever shows it.
     */
    public static void restoreForm(LoginActivity loginActivity) {
        loginActivity.activityTask.txtLogin.setEnabled(true);
        loginActivity.activityTask.txtPassword.setEnabled(true);

        loginActivity.activityTask.btnCreer.setVisibility(View.VISIBLE);
        loginActivity.activityTask.btnLogin.setVisibility(View.VISIBLE);
        loginActivity.activityTask.btnPassword.setVisibility(View.VISIBLE);

        loginActivity.activityTask.progressBar.setVisibility(View.GONE);
        loginActivity.activityTask.txtLoginPending.setVisibility(View.GONE);
        loginActivity.activityTask.btnResendActivation.setVisibility(View.GONE);
        loginActivity.activityTask.btnCancelIdentification.setVisibility(View.GONE);
    }

    /**
     * Greetings are checked first. The redirect needs only non-null email and password on the
     * connection, so empty strings still redirect. Otherwise autoLogin takes over.
     */
    public static void restoreFromObject(LoginActivity loginActivity) {
        //Display greetings
        GreetingsDelegate.checkGreetings(loginActivity, loginActivity.applicationCommon, loginActivity.sharedPreferences);
        if (loginActivity.webDavConnection != null && loginActivity.webDavConnection.getEmail() != null && loginActivity.webDavConnection.getPassword() != null) {
            redirectToFileActivities(loginActivity);
        } else {
            autoLogin(loginActivity);
        }
    }

    /**
     * Stores the form controls in the activity task
     *
     * @param loginActivity the activity object to be filled
     */
    public static void saveControls(LoginActivity loginActivity) {
        // Maps layout views onto ActivityTask fields, for example identificationCreerCloud to
        // btnCreer and identificationCancel to btnCancelIdentification. It must rerun after each
        // recreation, because the views belong to the current binding.
        loginActivity.activityTask.txtLogin = loginActivity.binding.loginCommon.txtLogin;
        loginActivity.activityTask.txtPassword = loginActivity.binding.loginCommon.txtPassword;
        loginActivity.activityTask.btnCreer = loginActivity.binding.loginCommon.identificationCreerCloud;
        loginActivity.activityTask.btnLogin = loginActivity.binding.loginCommon.identificationLoginButton;
        loginActivity.activityTask.progressBar = loginActivity.binding.loginCommon.identificationProgressbar;
        loginActivity.activityTask.btnPassword = loginActivity.binding.loginCommon.identificationLoginPassword;
        loginActivity.activityTask.txtLoginPending = loginActivity.binding.loginCommon.identificationLoginPending;
        loginActivity.activityTask.btnResendActivation = loginActivity.binding.loginCommon.identificationResendActivation;
        loginActivity.activityTask.btnCancelIdentification = loginActivity.binding.loginCommon.identificationCancel;
    }
}
