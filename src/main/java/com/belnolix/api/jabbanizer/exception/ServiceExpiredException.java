package com.belnolix.api.jabbanizer.exception;

import com.belnolix.api.jabbanizer.request.Request;

/**
 * The server answered 460: the service has expired.
 */
public class ServiceExpiredException extends RequestFailedException {

	private static final long serialVersionUID = 1L;

	public ServiceExpiredException(String message, String responseBody, Request<?> request) {
		super(460, message, responseBody, request);
	}

}
