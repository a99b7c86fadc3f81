package com.belnolix.android.androlog.reporter;

import android.content.Context;

import java.util.Properties;

/**
 * A simple Reporter interface
 */
public interface Reporter {

    /**
     * Configures the reporter.
     *
     * @param configuration the configuration.
     */
    void configure(Properties configuration);

    /**
     * Send a report
     *
     * @param context   the context
     * @param fileName  the file name
     * @param throwable the throwable to include in report
     * @return true if data is successfully sent, false otherwise.
     */
    boolean send(Context context, String fileName, Throwable throwable);
}
