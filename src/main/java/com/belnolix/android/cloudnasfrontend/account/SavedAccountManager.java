package com.belnolix.android.cloudnasfrontend.account;

import android.app.Application;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.authenticator.Authenticator;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.crypto.Crypto;
import com.belnolix.android.errors.AppException;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Classe de gestion de l'enregistrement en local d'un compte
 */
@Singleton
public class SavedAccountManager {

    /**
     * These keys are shared with clearAccount, getAccount and saveAccount. Renaming one orphans
     * any value already stored.
     */
    public static final String ACCOUNT_LOGIN = "accountLogin";
    public static final String ACCOUNT_PASSWORD = "accountPassword";
    public static final String ACCOUNT_DATE = "accountDate";
    public static final String ACCOUNT_SOLVELIA = "accountSolvelia";
    /**
     * There is one shared instance per singleton. getAccount returns this same object each time,
     * updated in place.
     */
    private final LocalAccount account = new LocalAccount();
    @Inject
    private SharedPreferences sharedPreferences;
    @Inject
    private Application application;

    /**
     * The key is built from the login, so a stored password only decrypts with the login it was
     * saved under.
     */
    public static String decrypt(String login, String password) throws AppException {
        return Crypto.decrypt(login + "seed", password);
    }

    public static String encrypt(String login, String password) throws AppException {
        return Crypto.encrypt(login + "seed", password);
    }

    /**
     * Supprime les informations de l'utilisateur en local
     */
    public void clearAccount() {
        // Also drops the "code" and "parametersCodeLock" entries, not only the account keys. The
        // cached account is reset after the edit is queued.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(ACCOUNT_LOGIN);
        editor.remove(ACCOUNT_PASSWORD);
        editor.remove(ACCOUNT_DATE);
        editor.remove(ACCOUNT_SOLVELIA);
        editor.remove("code");
        editor.remove("parametersCodeLock");
        editor.apply();
        account.setDate(null);
        account.setLogin(null);
        account.setPassword(null);
        account.setSolvelia(null);
    }

    /**
     * Charge les informations de l'utilisateur en local
     *
     * @return the local account data
     * @throws AppException
     */
    public LocalAccount getAccount() throws AppException {
        String login = sharedPreferences.getString(ACCOUNT_LOGIN, null);
        String password = sharedPreferences.getString(ACCOUNT_PASSWORD, null);
        String date = sharedPreferences.getString(ACCOUNT_DATE, null);
        String solvelia = sharedPreferences.getString(ACCOUNT_SOLVELIA, null);
        // Without a stored login, every field of the shared account is reset to null.
        if (login != null) {
            DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.LONG,
                    DateFormat.SHORT,
                    Locale.getDefault());

            // The parse format matches saveAccount, so reading depends on the default locale being
            // the one used when saving.
            account.setLogin(login);
            if (password != null) {
                account.setPassword(decrypt(login, password));
            }

            if (date != null) {
                try {
                    Date dt = df.parse(date);
                    account.setDate(dt);

                    // the saved account expires after 23H
                    Calendar yesterday = Calendar.getInstance();
                    // The account is valid while the saved time is after now minus 23 hours. Saved
                    // at 10:00, it is still valid at 08:59 the next day and expired from 09:00.
                    yesterday.add(Calendar.HOUR, -23);

                    if (dt.after(yesterday.getTime()) && solvelia != null) {
                        try {
                            account.setSolvelia(solvelia);
                        } catch (NumberFormatException e) {
                            account.setDate(null);
                            account.setSolvelia(null);
                        }
                    } else {
                        // An expired or solvelia-less save loses its date and solvelia but keeps its
                        // login and password.
                        account.setDate(null);
                        account.setSolvelia(null);
                    }

                } catch (ParseException e) {
                    Log.e("solveLia", "Error loading account", e);
                    // An unreadable date is treated like an expired one.
                    account.setDate(null);
                    account.setSolvelia(null);
                }
            }
        } else {
            account.setLogin(null);
            account.setPassword(null);
            account.setDate(null);
            account.setSolvelia(null);
        }
        return account;
    }

    /**
     * Retourne les informations de login / mot de passe en local enregistrées
     *
     * @return Les informations de login / mot de passe « enregistré en local
     * <code>null</code> sinon
     */
    public LoginParameters getLoginParameters() {
        // Returns null when there is no login, no password, or when decryption throws.
        try {
            LocalAccount account = getAccount();
            if (account != null && account.getLogin() != null) {
                LoginParameters parameters = new LoginParameters();
                parameters.setEmail(account.getLogin());
                if (account.getPassword() != null) {
                    parameters.setPassword(account.getPassword());
                    parameters.setSolvelia(account.getSolvelia());
                } else {
                    return null;
                }
                return parameters;
            }
        } catch (AppException e1) {
            Log.e("solveLia", "Error trying to load accounts");
        }
        return null;
    }

    /**
     * Enregistre les informations de l'utilisateur en local pour réutilisation
     * ultérieure
     *
     * @throws AppException
     */
    public void saveAccount() throws AppException {
        // Same format as getAccount so the saved date can be parsed back.
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.LONG, DateFormat.SHORT, Locale.getDefault());
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(ACCOUNT_LOGIN, account.getLogin());
        // Password and date are only written when set, so a null keeps any earlier stored value. A
        // null solvelia removes the stored one instead.
        if (account.getPassword() != null) {
            editor.putString(ACCOUNT_PASSWORD, encrypt(account.getLogin(), account.getPassword()));
        }
        if (account.getSolvelia() != null) {
            editor.putString(ACCOUNT_SOLVELIA, account.getSolvelia());
            // A saved Solvelia means a signed-in user: the Android account holds it too.
            Authenticator.addAccount(application, account.getLogin(), account.getSolvelia());
        } else {
            editor.remove(ACCOUNT_SOLVELIA);
        }
        if (account.getDate() != null) {
            editor.putString(ACCOUNT_DATE, df.format(account.getDate()));
        }
        // apply() queues the write asynchronously and does not report failure.
        editor.apply();
    }

}
