/*
 * A checked exception with no message or extra fields.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

public class DeletedAccountException extends Exception {

    private static final long serialVersionUID = -2369479055819880009L;
}
