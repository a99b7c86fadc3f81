/*
 * Creates one remote folder in the background through the DAO manager and reports the outcome to
 * the owning file task by list position. doInBackground keeps any failure in a field, and
 * onPostExecute reads it to choose between the completion and error callbacks. onCancelled removes
 * a leftover partial file and reports the cancel. Progress is forwarded to the task no more often
 * than every 300 ms.
 */
package com.belnolix.android.cloudnasfrontend.service;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.activities.filetask.ASyncTaskFileTask;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.IOException;
import java.util.Calendar;

/**
 * Handles folder creation tasks.
 * 
 *
 */
public class FileCreateFolderSolveliaOperation extends SolveliaOperationAsyncTask<Void, Long, Boolean> {

	private final String currentName;
	private final Context context;
	private final DaoManager daoManager;
	private final String currentDestination;

	/**
	 * Cleared at the start of each run; non-null means onPostExecute takes the error path.
	 */
	private Exception error;

	private int currentMime;

	/**
	 * Time of the last progress sent to the task, in milliseconds; it starts at 0, so the first
	 * update is always sent.
	 */
	private long lastUpdate;

	/**
	 * Create instance of the class.
	 * @param daoManager DAO manager
	 * @param myTask task
	 * @param context context
	 * @param currentSource name of the folder
	 * @param currentDestination path
	 */
	public FileCreateFolderSolveliaOperation(final DaoManager daoManager, final ASyncTaskFileTask myTask, final Context context,
			final String currentSource, final String currentDestination) {
		super();
		this.daoManager = daoManager;
		this.context = context;
		this.currentName = currentSource;
		this.currentDestination = currentDestination;
		setAsync(myTask);

	}

	@Override
	public boolean cancel(final boolean mayInterruptIfRunning) {
		// TODO need to be done
		return false;
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		error = null;

		final String fileName = StringUtils.getEncodedFileNameFromPath(this.currentName);

		try {

			// The destination is joined with no separator added, so it must already end with one:
			// "docs/" plus "new" gives "docs/new".
			this.daoManager.createFolder(currentDestination + fileName);
		} catch (Exception e) {
			// Any exception, not only I/O, is kept for the error callback and makes the result
			// false.
			error = e;
			Log.e("solveLia", "FileUploadSolveliaOperation error", e);
			return false;
		}

		return true;
	}

	@Override
	public FileCreateFolderSolveliaOperation duplicate() {
		// Builds a new operation with the same inputs and task; its error and throttle time start
		// empty.
		return new FileCreateFolderSolveliaOperation(daoManager, getAsync(), context,
				this.currentName, this.currentDestination);
	}

	/**
	 * @return the destination
	 */
	public String getDestination() {
		return this.currentDestination;
	}

	public int getMime() {
		return this.currentMime;
	}

	@Override
	public String getName() {
		return currentName;
	}

	@Override
	public int getType() {
		return R.string.operation_upload;
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		try {

			final String fileName = StringUtils.getEncodedFileNameFromPath(this.currentName);

			// An IOException from the check or the delete is only logged, and the cancel is still
			// reported below.
			if(daoManager.isFileAvailable(currentDestination + fileName + ".part")) {
				daoManager.deleteFile(currentDestination + fileName + ".part");
			}
		} catch (IOException e) {
			Log.e("solveLia", "UploadFileTask Upload file error", e);
		}

		// Marks the operation as interrupted, not failed, before the task is told of the cancel at
		// this position.
		setCompleted(false);
		setFailed(false);
		setInterrputed(true);
		getAsync().postCancelled(getPosition());
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		super.onPostExecute(result);
		if (error == null) {
			setCompleted(true);
			setFailed(false);
			setInterrputed(false);
			setFinishDate(Calendar.getInstance().getTime());
			getAsync().postExecuteUpload(getPosition(), result, Calendar.getInstance().getTime());
		} else {
			setFailed(true);
			setInterrputed(false);
			getAsync().postError(getPosition(), R.string.operation_create, error, Calendar.getInstance().getTime(),
					null);
		}
	}

	@Override
	protected void onProgressUpdate(final Long... updated) {
		super.onProgressUpdate(updated);
		// The first value becomes the stored progress; the second and third are passed to the task
		// as they are.
		if (updated != null) {
			setProgress(updated[0].intValue());
			// Progress is stored on every update, but the task is told only after more than 300
			// ms: updates at 0, 100 and 350 ms notify at 0 and 350.
			if(System.currentTimeMillis() - lastUpdate > 300) {
				lastUpdate = System.currentTimeMillis();
				getAsync().setProgress(getPosition(), R.string.operation_upload, 
					updated[0].intValue(), updated[1], updated[2], null);
			}
		}
	}
}
