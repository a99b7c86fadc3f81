/*
 * Describes an application event for reporting. It is built once by Guice, which calls the
 * injected constructor and then the three injected setters to fill in the application name,
 * version and language from their binding annotations. Callers set the type, usually to one of the
 * constants. The OS name and version are read from the platform each time they are asked for. As a
 * singleton, its type is shared, so one caller's setType replaces another's.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import android.os.Build;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.android.crashreport.ReportData.AppVersionBinding;
import com.belnolix.android.crashreport.ReportData.LanguageBinding;
import com.belnolix.android.inject.PrimaryBinding;

@Singleton
public class Event {

    public static final String BACKUP = "BACKUP";

    public static final String DOWNLOAD = "DOWNLOAD";

    public static final String LOGIN = "LOGIN";

    public static final String PHOTO_PREVIEW = "PHOTO_PREVIEW";

    public static final String PHOTO_UPLOAD = "PHOTO_UPLOAD";

    public static final String UPLOAD = "UPLOAD";

    private String applicationName;

    private String applicationVersion;

    private String language;

    private String type;

    /**
     * The constructor is empty. The injected setter methods run after it, so the fields are null
     * only until injection finishes.
     */
    @Inject
    public Event() {
    }

    public final String getApplicationName() {
        return applicationName;
    }

    public final String getApplicationVersion() {
        return applicationVersion;
    }

    public final String getLanguage() {
        return language;
    }

    /**
     * Each call builds the name from the release string, giving "Android - " followed by it.
     */
    public final String getOsName() {
        return "Android - " + Build.VERSION.RELEASE;
    }

    /**
     * Gives the API level as a decimal string, not the release name.
     */
    public final String getOsVersion() {
        return Integer.toString(Build.VERSION.SDK_INT);
    }

    public final String getType() {
        return type;
    }

    @Inject
    public void setApplicationName(@PrimaryBinding String applicationName) {
        this.applicationName = applicationName;
    }

    @Inject
    public void setApplicationVersion(@AppVersionBinding String applicationVersion) {
        this.applicationVersion = applicationVersion;
    }

    @Inject
    public void setLanguage(@LanguageBinding String language) {
        this.language = language;
    }

    /**
     * Takes any string. The constants above are the only values defined here.
     */
    public final void setType(String type) {
        this.type = type;
    }
}
