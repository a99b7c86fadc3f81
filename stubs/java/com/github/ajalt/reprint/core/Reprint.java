// Stand-in for Reprint (com.github.ajalt.reprint:core, JitPack only, no Maven registry), written from the app's calls.
package com.github.ajalt.reprint.core;

import android.content.Context;

/**
 * Stand-in for Reprint's entry class (com.github.ajalt.reprint:core, served by no Maven
 * registry), written from its callers: a device without fingerprint hardware. Nothing is found
 * at initialisation, so there is no hardware and no registered fingerprint.
 */
public final class Reprint {

    private Reprint() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isHardwarePresent() {
        return false;
    }

    public static boolean hasFingerprintRegistered() {
        return false;
    }
}
