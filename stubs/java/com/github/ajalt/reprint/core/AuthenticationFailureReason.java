// Stand-in for Reprint's AuthenticationFailureReason (JitPack only, no Maven registry), written from the app's calls.
package com.github.ajalt.reprint.core;

/**
 * Stand-in for Reprint's failure reasons (com.github.ajalt.reprint:core, served by no Maven
 * registry), written from its callers. This stand-in reports only the absence of hardware.
 */
public enum AuthenticationFailureReason {
    NO_HARDWARE
}
