package com.belnolix.android.cloudnasfrontend.provider;

import android.app.Application;

import com.google.inject.Inject;
import com.google.inject.Provider;

/**
 * Provider for the application preferences file name.
 * 
 *
 */
public class PreferencesNameProvider implements Provider<String> {

    private final String packageName;

    /**
     * Constructor
     *
     * @param application
     *            application
     */
    @Inject
    public PreferencesNameProvider(final Application application) {
        super();
        // Read once at construction, and every get() reuses it.
        this.packageName = application.getPackageName();
    }

    /**
     * Retrieve the preferences file name for this application.
     *
     * @see com.google.inject.Provider#get()
     */
    @Override
    public String get() {
        // Follows Android's default shared preferences naming, so package "com.example.app" gives
        // "com.example.app_preferences".
        return this.packageName + "_preferences";
    }
}
