package com.belnolix.api.jabbanizer.exception;

/**
 * Failure of the API runtime: signing, identification or transport.
 */
public class OvhApiException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OvhApiException(String message) {
		super(message);
	}

	public OvhApiException(String message, Throwable cause) {
		super(message, cause);
	}

}
