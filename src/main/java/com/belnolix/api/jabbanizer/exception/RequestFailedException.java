package com.belnolix.api.jabbanizer.exception;

import com.belnolix.api.jabbanizer.request.Request;

/**
 * The server answered a request with a status outside 200-299. The message is the one Request
 * parsed from the response body, or a line naming the method, endpoint and status followed by the
 * body.
 */
public class RequestFailedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public RequestFailedException(int statusCode, String message, String responseBody, Request<?> request) {
		super(message);
	}

}
