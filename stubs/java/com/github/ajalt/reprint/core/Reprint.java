// Stand-in for Reprint (com.github.ajalt.reprint:core, JitPack only, no Maven registry), written from the app's calls.
package com.github.ajalt.reprint.core;

import android.content.Context;

/**
 * Stand-in for Reprint's entry class (com.github.ajalt.reprint:core, served by no Maven
 * registry), written from its callers: a device without fingerprint hardware. Nothing is found
 * at initialisation, so there is no hardware and no registered fingerprint; an authentication
 * fails at once, fatally, with {@link AuthenticationFailureReason#NO_HARDWARE} (error code 0,
 * module tag 0), and there is nothing to cancel.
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

    /** Authenticates with a fingerprint. */
    public static void authenticate(AuthenticationListener listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint hardware", 0, 0);
    }

    /** Cancels a running authentication. */
    public static void cancelAuthentication() {
    }
}
