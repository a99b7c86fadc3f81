package com.belnolix.api.jabbanizer.exception;

/**
 * A JSON text could not be read or written.
 */
public class ParseException extends OvhApiException {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {
		super(message, cause);
	}

}
