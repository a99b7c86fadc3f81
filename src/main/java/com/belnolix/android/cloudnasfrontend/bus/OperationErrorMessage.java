package com.belnolix.android.cloudnasfrontend.bus;

/**
 * Error triggered by an operation
 * 
 */
public class OperationErrorMessage {

	/**
	 * Stored as given. The constructor does not reject null.
	 */
	private final Exception error;

	public OperationErrorMessage(Exception error) {
		this.error = error;
	}

	/**
	 * @return the error
	 */
	public Exception getError() {
		return error;
	}

}
