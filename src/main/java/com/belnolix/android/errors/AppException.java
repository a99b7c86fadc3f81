/*
 * Checked exception that wraps a cause together with a message describing it.
 */
package com.belnolix.android.errors;

public class AppException extends Exception {
	public AppException(String detailMessage, Exception origCause){
		super(detailMessage, origCause);
	}
}
