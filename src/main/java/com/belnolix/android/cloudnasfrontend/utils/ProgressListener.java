/*
 * Callback contract for a transfer: it receives progress values and errors, and it is polled for
 * cancellation.
 */
package com.belnolix.android.cloudnasfrontend.utils;

public interface ProgressListener {
	void error(Exception e);

	boolean isCancelled();

	void transferred(Long... value);
}
