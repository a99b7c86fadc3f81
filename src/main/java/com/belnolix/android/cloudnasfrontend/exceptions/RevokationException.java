/*
 * A checked exception with no message or extra fields.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

public class RevokationException extends Exception {

    private static final long serialVersionUID = 5261426771097002574L;
}
