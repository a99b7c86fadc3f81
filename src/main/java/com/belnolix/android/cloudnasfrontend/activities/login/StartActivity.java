package com.belnolix.android.cloudnasfrontend.activities.login;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.inject.Inject;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.errors.AppException;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.activities.parameters.CodePickerCheckDialog;
import com.belnolix.android.cloudnasfrontend.activities.parameters.PinCodeListener;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.utils.PinCodeManager;

import roboguice.activity.RoboActivity;

/**
 * Launcher and home screen, also the landing screen once the session or the account is gone.
 * When the PIN lock is on, the code is asked first; then the intent's action and extras (a share
 * from another app) are handed to LoginActivity, which logs in (automatically with a saved
 * account) and goes on to the files.
 */
public class StartActivity extends RoboActivity {

    @Inject
    protected PinCodeManager pinCodeManager;
    @Inject
    protected SavedAccountManager savedAccountManager;
    @Inject
    protected DaoConnection webDavConnection;
    @Inject
    protected SharedPreferences sharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PinCodeListener listener = new PinCodeListener() {
            @Override
            public void success() {
                startLogin();
            }

            @Override
            public void cancel() {
                finish();
            }

            @Override
            public void failure() {
                // Too many wrong codes turn the lock off: the saved password is dropped, so the
                // password has to be typed. Leaving the code dialog keeps the lock and quits.
                if (!sharedPreferences.getBoolean("parametersCodeLock", false)) {
                    forgetPassword(savedAccountManager, webDavConnection);
                    startLogin();
                } else {
                    finish();
                }
            }
        };
        pinCodeManager.checkPinCode(this, listener);
        // The first check of the run passes once the password was typed; the app reopened past the
        // delay is then asked by the next one, before the login goes on to the files.
        if (!isFinishing() && !CodePickerCheckDialog.isVisible) {
            pinCodeManager.checkPinCode(this, listener);
        }
        // With the lock on but no check due (or no code saved), checkPinCode neither asks nor
        // answers: nothing is asked, so the login goes on.
        if (!isFinishing() && !CodePickerCheckDialog.isVisible) {
            startLogin();
        }
    }

    /** Keeps the login and drops the saved password, once too many wrong codes turned the lock off. */
    public static void forgetPassword(SavedAccountManager savedAccountManager, DaoConnection webDavConnection) {
        try {
            String currentLogin = savedAccountManager.getAccount().getLogin();
            savedAccountManager.clearAccount();
            savedAccountManager.getAccount().setLogin(currentLogin);
            savedAccountManager.saveAccount();
        } catch (AppException e) {
            Log.e("solveLia", "Crypto Exception ", e);
        }
        webDavConnection.cleanWebDavConnection();
    }

    private void startLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setAction(getIntent().getAction());
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // A shared content URI stays readable by the screens that upload it.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent);
        finish();
    }
}
