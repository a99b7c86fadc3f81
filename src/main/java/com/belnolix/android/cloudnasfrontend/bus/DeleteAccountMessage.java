/*
 * Event with no fields; its type alone is the signal to subscribers.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class DeleteAccountMessage {
}
