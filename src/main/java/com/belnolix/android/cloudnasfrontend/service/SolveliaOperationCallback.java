package com.belnolix.android.cloudnasfrontend.service;

/**
 * Interface definition for a callback to be invoked when a
 * {@link SolveliaOperationAsyncTask} is successful or when failed.
 *
 */

public interface SolveliaOperationCallback {

	/**
	 * Invoked when the {@link SolveliaOperationAsyncTask} has completed successfully.
	 * 
	 * @param position
	 * 			The {@link SolveliaOperationAsyncTask} position.
	 */
	void onSuccess(int position);

	/**
	 * Invoked when the {@link SolveliaOperationAsyncTask} has an exception.
	 * 
	 * @param position
	 * 			The {@link SolveliaOperationAsyncTask} position.
	 */
	void onFailure(int position);

}
