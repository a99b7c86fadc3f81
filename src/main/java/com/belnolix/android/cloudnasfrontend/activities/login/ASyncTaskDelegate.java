/*
 * Static helpers that finish the login flow once the login task returns. loginPostExecute clears
 * the activity's in-progress flag, then either reports an incomplete account or stores the
 * returned Solvelia on the saved account and routes on. Routing fills the activity's
 * webDavConnection, requires an email and password, and opens FileExplorerActivity, forwarding the
 * extras and action when another app shared files. loginPostError restores the login form and,
 * from the error string resource, chooses the toast and which of the password or resend-activation
 * views is visible. Navigation happens only while the application reports isContinuable().
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.CloudNasFrontEndApplication;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.activities.filexplorer.FileExplorerActivity;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.android.cloudnasfrontend.utils.ToastMessage;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.errors.AppException;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ASyncTaskDelegate {


    /**
     * Every member is static, so instances are not needed.
     */
    protected ASyncTaskDelegate() {

        // protected
    }

    private static void goToFileExplorer(LoginActivity loginActivity) {
        Intent intent = new Intent();
        intent.setClass(loginActivity, FileExplorerActivity.class);
        // SINGLE_TOP keeps a second explorer from being stacked when one is already on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // When the application is not continuable, nothing happens and the login screen stays
        // open.
        if (((CloudNasFrontEndApplication) loginActivity.getApplication()).isContinuable()) {
            loginActivity.startActivity(intent);
            LoginDelegate.restoreForm(loginActivity);
            loginActivity.finish();
        }
    }

    private static void goToSolvelia(LoginActivity loginActivity, LoginResults results) {

        // Preparing the localWebDavConnection elements
        prepareWebDavConnection(loginActivity, results.getSolvelia());

        // The saved account has already been rewritten by prepareWebDavConnection, so an
        // incomplete connection is persisted before this error is shown.
        if (loginActivity.webDavConnection.getEmail() == null
                || loginActivity.webDavConnection.getPassword() == null) {
            ASyncTaskDelegate.loginPostError(loginActivity,
                    R.string.identification_error_nasaccountincomplete,
                    new Exception("WebDavConnection incomplete"));
        } else {
            Bundle extras = loginActivity.getIntent().getExtras();
            String action = loginActivity.getIntent().getAction();

            // Shared content with either send action goes to the upload path; anything else,
            // including an intent without extras, opens the plain explorer.
            if (extras != null) {
                // check for upload from third party app
                if (extras.containsKey(Intent.EXTRA_STREAM)
                        && (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE
                        .equals(action))) {
                    goToMultiUpload(loginActivity, extras, action);
                } else {
                    goToFileExplorer(loginActivity);
                }
            } else {
                goToFileExplorer(loginActivity);
            }
        }
    }

    private static void goToMultiUpload(LoginActivity loginActivity, Bundle extras, String action) {
        // Unlike goToFileExplorer, the original extras and action are forwarded, no SINGLE_TOP
        // flag is set and the login form is not restored.
        Intent intent = new Intent();
        intent.setClass(loginActivity, FileExplorerActivity.class);
        intent.putExtras(extras);
        intent.setAction(action);

        if (((CloudNasFrontEndApplication) loginActivity.getApplication()).isContinuable()) {
            loginActivity.startActivity(intent);
            loginActivity.finish();
        }
    }

    /**
     * Actions to do after a post Error in login
     *
     * @param loginActivity activity
     * @param errorCode     code erreur
     * @param e             exception
     */
    public static void loginPostError(LoginActivity loginActivity, int errorCode, Exception e) {
        // The in-progress flag is cleared before any UI change, on every error path.
        loginActivity.activityTask.isInProgress = false;

        LoginDelegate.restoreForm(loginActivity);

        // Suspended account: the toast has empty detail text, and the password view is hidden in
        // favour of the resend-activation view.
        if (errorCode == R.string.identification_error_accountsuspended) {
            ToastMessage.toast(loginActivity,
                    loginActivity.getResources().getString(errorCode), "");
            loginActivity.binding.loginCommon.identificationLoginPassword.setVisibility(View.GONE);
            loginActivity.binding.loginCommon.identificationResendActivation.setVisibility(View.VISIBLE);
        } else if (errorCode == R.string.identification_error_unknown) {
            ToastMessage.toast(loginActivity,
                    loginActivity.getResources().getString(errorCode), e.getMessage());
            loginActivity.binding.loginCommon.identificationLoginPassword.setVisibility(View.VISIBLE);
            loginActivity.binding.loginCommon.identificationResendActivation.setVisibility(View.GONE);
            ErrorReporter.getInstance().reportException(e);
        } else {
            // Code 0 stands for no message resource: no toast, but the exception is reported; any
            // other code shows its string and reports nothing.
            if (errorCode != 0) {
                ToastMessage.toast(loginActivity,
                        loginActivity.getResources().getString(errorCode), "");
            }
            loginActivity.binding.loginCommon.identificationLoginPassword.setVisibility(View.VISIBLE);
            loginActivity.binding.loginCommon.identificationResendActivation.setVisibility(View.GONE);
            if (errorCode == 0) {
                ErrorReporter.getInstance().reportException(e);
            }
        }
    }

    protected static void loginPostExecute(LoginActivity loginActivity,
                                           LoginResults loginResults) {

        loginActivity.activityTask.isInProgress = false;

        // Null results or a null Solvelia count as an incomplete account; otherwise the Solvelia
        // is saved first and then applied.
        if ((loginResults == null) || (loginResults.getSolvelia() == null)) {

            loginPostError(loginActivity,
                    R.string.identification_login_creer_cloud_info,
                    new Exception("Account incomplete"));
        } else {
            saveSolvelia(loginActivity, loginResults.getSolvelia());
            goToSolvelia(loginActivity, loginResults);
        }

    }

    /*
     * Preparing the localWebDavConnection elements
     */
    private static void prepareWebDavConnection(LoginActivity loginActivity, Solvelia solvelia) {

        // The last-connection time is set before the Solvelia is copied into the connection and
        // serialized, so both carry it.
        solvelia.setLastConnection(Calendar.getInstance().getTime());
        loginActivity.webDavConnection.setFromSolvelia(solvelia);

        ObjectMapper mapper = new ObjectMapper();
        try {
           // Runs after saveSolvelia, so this write replaces the stored JSON and sets the account
           // date to now instead of the last generation date; failures are only logged.
           LocalAccount account = loginActivity.savedAccountManager.getAccount();
           account.setDate(new Date());
           account.setSolvelia(mapper.writeValueAsString(solvelia));
           loginActivity.savedAccountManager.saveAccount();
        } catch (AppException e) {
            Log.e("solveLia",
                    "SimpleCryptoException Error unmarshalling solvelia ", e);
        } catch (JsonProcessingException e) {
            Log.e("solveLia",
                    "JsonProcessingException Error unmarshalling solvelia ", e);
        }

    }

    /**
     * Save the solvelia object retrieved from the login onto the saved account
     *
     * @param loginActivity
     * @param solvelia
     */
    private static void saveSolvelia(LoginActivity loginActivity, Solvelia solvelia) {
        // A null Solvelia is ignored; the account keeps its JSON form dated with the Solvelia's
        // last generation date.
        if (solvelia != null) {
            try {
                String solveliaToString = new ObjectMapper().writeValueAsString(solvelia);
               LocalAccount account = loginActivity.savedAccountManager.getAccount();
               account.setSolvelia(solveliaToString);
               account.setDate(solvelia.getLastGenerationDate());
               loginActivity.savedAccountManager.saveAccount();
            } catch (AppException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            } catch (JsonParseException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            } catch (JsonMappingException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            } catch (IOException e) {
                Log.e("solveLia", "Error retrieving solvelia after publication", e);
            }
        }
    }

}
