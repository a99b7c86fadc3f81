/*
 * Holds a locally saved account (login, password, solvelia and the time it was last saved) and
 * carries it between Android components as a Parcelable. SavedAccountManager keeps one instance,
 * filling it from shared preferences and writing it back. In a Parcel, all four fields travel as
 * strings. The date is text from a LONG date and SHORT time formatter in the default locale, so it
 * only parses back when both sides use that same style and locale.
 */
package com.belnolix.android.cloudnasfrontend.account;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnolix.android.androlog.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Locale;

/**
 * Classe représentant un compte en local
 */
public class LocalAccount implements Parcelable {

    /**
     * Android uses this to unparcel accounts, and each one is built by the Parcel constructor.
     */
    public static final Creator<LocalAccount> CREATOR = new Creator<LocalAccount>() {
        @Override
        public LocalAccount createFromParcel(Parcel source) {
            return new LocalAccount(source);
        }

        @Override
        public LocalAccount[] newArray(int size) {
            return new LocalAccount[size];
        }
    };
    /**
     * Identifiant quelconque du compte en local
     */
    private String login;
    /**
     * Mot de passe associé au compte
     */
    private String password;
    private String solvelia;
    /**
     * Horodatage du dernier enregistrement du compte en local
     */
    private Date date;

    /**
     * Leaves every field null until the setters fill it.
     */
    public LocalAccount() {

    }

    /**
     * Fields must be read in the order writeToParcel writes them: login, password, solvelia, then
     * date.
     */
    public LocalAccount(Parcel in) {
        try {
            login = in.readString();
            password = in.readString();
            solvelia = in.readString();
            String date_s = in.readString();
            DateFormat df = DateFormat.getDateTimeInstance(
                    DateFormat.LONG,
                    DateFormat.SHORT,
                    Locale.getDefault());
            // A null string means no date was written, so the date stays null instead of being
            // parsed.
            date = date_s != null ? df.parse(date_s) : null;
        } catch (ParseException e) {
            // On an unparseable date, the three strings read above are kept and only the date
            // stays null.
            Log.e("solveLia", "Error parsing datetime in account parcelable constructor");
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public Date getDate() {
        return date;
    }

    public String getSolvelia() {
        return solvelia;
    }

    public String getLogin() {
        return login;
    }

    public String getPassword() {
        return password;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setSolvelia(String solvelia) {
        this.solvelia = solvelia;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        DateFormat df = DateFormat.getDateTimeInstance(
                DateFormat.LONG,
                DateFormat.SHORT,
                Locale.getDefault());
        // A missing date is written as a null string, which the Parcel constructor maps back to
        // null.
        String date_s = date != null ? df.format(date) : null;

        dest.writeString(login);
        dest.writeString(password);
        dest.writeString(solvelia);
        dest.writeString(date_s);
    }
}
