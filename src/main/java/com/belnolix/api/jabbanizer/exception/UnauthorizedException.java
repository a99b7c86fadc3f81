package com.belnolix.api.jabbanizer.exception;

import com.belnolix.api.jabbanizer.request.Request;

/**
 * The server answered 401.
 */
public class UnauthorizedException extends RequestFailedException {

	private static final long serialVersionUID = 1L;

	public UnauthorizedException(String message, String responseBody, Request<?> request) {
		super(401, message, responseBody, request);
	}

}
