package com.belnolix.android.androlog.reporter;

import android.content.Context;

import java.util.Properties;

/**
 * Reporter that sends nothing and always reports success.
 */
public class NoopReporter implements Reporter {
    @Override
    public void configure(Properties configuration) {
    }

    @Override
    public boolean send(Context context, String fileName, Throwable throwable) {
        // Always true, so callers treat every report as delivered.
        return true;
    }
}
