/*
 * An IOException that can also carry an integer code and a wrapped IOException. The three
 * constructors differ only in which of these they set. Without a code, getCode returns 0. The
 * wrapped exception is kept only in its own field.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

import java.io.IOException;

public class RackSpaceException extends IOException {

    private static final long serialVersionUID = 8498498498498754968L;

    private int code;

    private IOException originalException;

    public RackSpaceException(String s) {
        super(s);
    }

    public RackSpaceException(String detailMessage, int code, IOException originalException) {
        // Only the message reaches the parent, so getCause stays unset and callers must use
        // getOriginalException for the wrapped error.
        super(detailMessage);
        this.code = code;
        this.originalException = originalException;
    }

    public RackSpaceException(String detailMessage, IOException originalException) {
        super(detailMessage);
        this.originalException = originalException;
    }

    public final int getCode() {
        return code;
    }

    public IOException getOriginalException() {
        return originalException;
    }
}
