// Stand-in for Reprint's authenticate/cancel calls, obfuscated b (JitPack only, no Maven registry), written from the app's calls.
package com.github.ajalt.reprint.core;

/**
 * Stand-in for Reprint's authentication calls (obfuscated {@code b}; com.github.ajalt.reprint:core,
 * served by no Maven registry), written from its callers, on a device without fingerprint
 * hardware: an authentication fails at once, fatally, with {@link AuthenticationFailureReason#NO_HARDWARE}
 * (error code 0, module tag 0); there is nothing to cancel.
 */
public final class b {

    private b() {
    }

    /** Authenticates with a fingerprint. */
    public static void a(a listener) {
        listener.onFailure(AuthenticationFailureReason.NO_HARDWARE, true, "No fingerprint hardware", 0, 0);
    }

    /** Cancels a running authentication. */
    public static void c() {
    }
}
