package com.belnolix.api.jabbanizer.response;

/**
 * Error body of the API: only its message is read.
 */
public class Response {

	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
