/*
 * A checked exception that carries only a detail message.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

public class DaoContextException extends Exception {

    private static final long serialVersionUID = 6660128395878748637L;

    public DaoContextException(String detailMessage) {
        super(detailMessage);
    }
}
