/*
 * Mutable event for a failed backup step: the operation type is fixed at construction, and the
 * error code is set later to one of the three constants.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class BackupErrorMessage {

	public static final int ERROR_GENERATION = 3;

	public static final int ERROR_CREATING_FOLDER = 2;

	public static final int ERROR_UPLOADING = 1;

	/**
	 * Stays 0 until setErrorCode is called, and none of the constants uses 0.
	 */
	private int errorCode;

	private final int operationType;

	public BackupErrorMessage(int operationType) {
		this.operationType = operationType;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public int getOperationType() {
		return operationType;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

}
