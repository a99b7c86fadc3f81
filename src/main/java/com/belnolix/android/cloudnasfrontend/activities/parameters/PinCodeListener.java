package com.belnolix.android.cloudnasfrontend.activities.parameters;

/**
 * Receives the outcome of a PIN code check: success, cancel or failure.
 */
public interface PinCodeListener {

	public void success();

	public void cancel();

	/**
	 * This is the method that will be called if a failure occurs.
	 */
	void failure();

}
