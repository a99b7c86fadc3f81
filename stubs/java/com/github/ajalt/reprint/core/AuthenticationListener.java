// Stand-in for Reprint's AuthenticationListener (JitPack only, no Maven registry), written from the app's calls.
package com.github.ajalt.reprint.core;

/**
 * Stand-in for Reprint's authentication listener (com.github.ajalt.reprint:core, served by no
 * Maven registry), written from its callers.
 */
public interface AuthenticationListener {

    void onSuccess(int moduleTag);

    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
            int moduleTag, int errorCode);
}
