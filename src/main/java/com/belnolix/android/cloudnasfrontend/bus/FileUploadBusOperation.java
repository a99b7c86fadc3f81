/*
 * Uploads one local file to a remote destination through DaoManager as a background task, making
 * up to four attempts. The constructor builds the encoded remote path once, and that path is also
 * the operation key. Each attempt in doInBackground reads the file's size and MIME type, deletes
 * any remote file at the same path, uploads with a progress listener, and then waits in
 * postProcessUpload for completion, a cancel or an error. The error field is shared by the
 * background thread, the listener callback and onPostExecute, which posts a completion or error
 * message on the bus. Cancelling sets a volatile flag that the listener and the wait loop both
 * read, and onCancelled deletes the remote copy.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.service.SolveliaSafeOperationAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;

public class FileUploadBusOperation extends SolveliaSafeOperationAsyncTask<Void, Long, Boolean> {

	/**
	 * Attempts made before giving up; doInBackground sleeps ATTEMPTS_DELAY ms after every
	 * unfinished attempt, so four unfinished attempts spend 4 × 5000 = 20000 ms sleeping.
	 */
	private static final int ATTEMPTS_MAX = 4;


	private static final int ATTEMPTS_DELAY = 5000;

	private final DaoManager daoManager;

	private final Context context;

	private final String currentName;

	private final String currentDestination;

	/**
	 * Encoded destination, a slash, then the encoded file name; null when encoding throws, and
	 * also used to delete the remote copy and to tag bus messages.
	 */
	private String fullPath;

	private final String encodedFileName;

	private long currentSize;

	private int currentMime;

	/**
	 * Last failure seen; onPostExecute treats null as success, and the postProcessUpload loop
	 * stops waiting once it is set.
	 */
	private Exception error;

	/**
	 * Volatile because cancel runs on another thread while the listener and the wait loop read it.
	 */
	private volatile boolean isCancelled;

	/**
	 * Time of the last progress message posted to the bus, used by the 300 ms throttle in
	 * onProgressUpdate.
	 */
	private long lastUpdate;

	private final boolean isChunking;

	/**
	 * @param daoManager
	 * @param context
	 * @param fileName
	 * @param destination
	 * @param isChunking
	 * @param account
	 */
	public FileUploadBusOperation(DaoManager daoManager, Context context, String fileName, String destination, boolean isChunking, String account) {
		this.daoManager = daoManager;
		this.context = context;
		this.currentName = fileName;
		this.currentDestination = destination;
		this.isChunking = isChunking;
		setAccount(account);

		encodedFileName = StringUtils.getEncodedFileNameFromPath(fileName);

		try {
			fullPath = StringUtils.fileSplitEncode(destination) + "/" + encodedFileName;
			Log.d("solveLia", "FileUploadBusOperation fullPath=" + fullPath);
		} catch (UnsupportedEncodingException e) {
			fullPath = null;
			Log.d("solveLia", "FileUploadBusOperation UnsupportedEncodingException " + destination, e);
			// The failure is recorded and the key below becomes null.
			error = e;
		} catch (ParseException e) {
			fullPath = null;
			Log.d("solveLia", "FileUploadBusOperation UnsupportedEncodingException " + destination, e);
			error = e;
		}
		setKey(fullPath);
	}

	private void extractMimeType(File currentFile) {
		// Reads currentSize, so doInBackground must set it first; the initial progress is 0
		// percent, 0 bytes of currentSize.
		currentMime = FileItem.getMimeType(InternalFileUtils.getMimeFromPath(currentFile.getAbsolutePath()));
		publishProgress(Long.valueOf(0), Long.valueOf(0), Long.valueOf(currentSize));
	}

	/**
	 * @throws InterruptedException
	 */
	private void postProcessUpload() throws InterruptedException {
		// A zero-byte file only gets this single 500 ms pause; any other file is then polled every
		// 500 ms until completion, cancel or error.
		Thread.sleep(500);
		if (currentSize > 0) {
			while (!isCompleted() && !isCancelled && error == null) {
				Thread.sleep(500);
			}
		}
		if (isCancelled) {
			onCancelled();
		} else {
			publishProgress(Long.valueOf(100), currentSize, currentSize);
		}
	}

	/**
	 * @param encodedFileName
	 * @param currentFile
	 */
	private void processUpload(String encodedFileName, File currentFile) {
		try {
			// Deleting an existing remote file first makes the upload a replacement rather than a
			// clash.
			if (daoManager.isFileAvailable(fullPath)) {
				daoManager.deleteFile(fullPath);
			}
			String mime = InternalFileUtils.getMimeFromPath(currentFile.getAbsolutePath());
			daoManager.uploadFile(StringUtils.fileSplitEncode(currentDestination) + "/", currentName, currentFile, mime, new ProgressListener() {

				@Override
				public void transferred(Long... value) {
					// Forwards the three values unchanged; onProgressUpdate reads the first as the
					// progress percent.
					publishProgress(value[0], value[1], value[2]);
				}

				@Override
				public boolean isCancelled() {
					return isCancelled;
				}

				/**
				 * @see com.belnolix.android.cloudnasfrontend.utils.ProgressListener#error(java.lang.Exception)
				 */
				@Override
				public void error(Exception e) {
					Log.e("solveLia", "Uploading error....", e);
					error = e;
				}

			}, isChunking);
			// Completion is marked only without a cancel, so after a cancel the wait loop ends on
			// the flag instead.
			if (!isCancelled) {
				setCompleted(true);
			}

			changeStatus(3);
		} catch (RackSpaceException e) {
			try {
				// On an unauthorized response the DAO is reinitialised with the context before the
				// error is recorded.
				if (ConnectionManager.getInstance(context).checkUnauthorized(e)) {
					daoManager.initialize(context);
				}
				error = e;
				Log.e("solveLia", "UploadFileTask Upload file error", e);
				changeStatus(4);
			} catch (DeletedAccountException exception) {
				Log.e("solveLia", "Error getting filelist", e);
				error = exception;
			}
		} catch (IOException e) {
			error = e;
			Log.e("solveLia", "UploadFileTask Upload file error", e);
			changeStatus(4);
		} catch (ParseException e) {
			error = e;
			Log.e("solveLia", "UploadFileTask Upload file error", e);
			changeStatus(4);
		}
	}

	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		Log.d("solveLia", "Cancelled file upload operation... ");
		// Only sets the flag and runs the cleanup; the upload stops when the listener or the wait
		// loop next reads it.
		isCancelled = true;
		onCancelled();
		return true;
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		boolean finished = false;
		int tries = 0;
		error = null;
		checkConnection();
		// An attempt counts as finished once postProcessUpload returns, even if an error was
		// recorded, so only exceptions escaping processUpload or postProcessUpload lead to a
		// retry; an IOException during upload is caught in processUpload, so attempt 1 finishes
		// and returns true.
		while (tries < ATTEMPTS_MAX && !finished && !isCancelled) {
			tries++;
			error = null;
			try {
				saveOperation();
				File currentFile = new File(currentName);
				// A missing local file uploads nothing and is recorded as an error; the attempt
				// still counts as finished, so it is not retried.
				if (currentFile.exists()) {
					currentSize = currentFile.length();
					extractMimeType(currentFile);
					processUpload(encodedFileName, currentFile);
				} else {
					error = new FileNotFoundException(currentName);
					changeStatus(4);
				}
				postProcessUpload();
				finished = true;
			} catch (InterruptedException e) {
				onCancelled();
			} catch (Exception e) {
				error = e;
				Log.e("solveLia", "FileUploadSolveliaOperation error", e);
				changeStatus(4);
			}
			// The delay is applied only when the attempt did not finish.
			if (!finished) {
				try {
					Thread.sleep(ATTEMPTS_DELAY);
				} catch (InterruptedException e) {
					Log.e("solveLia", "Login Sleep interrupted", e);
				}
			}
		}
		return finished;
	}

	@Override
	public FileUploadBusOperation duplicate() {
		// A fresh instance with the same inputs, so the path and key are recomputed and no
		// progress or error state carries over.
		return new FileUploadBusOperation(daoManager, context, currentName, currentDestination, isChunking, getAccount());
	}

	@Override
	public Context getContext() {
		return context;
	}

	/**
	 * @return the destination
	 */
	public String getDestination() {
		return currentDestination;
	}

	/**
	 * @return the mime
	 */
	public int getMime() {
		return currentMime;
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
			// Removes whatever part of the upload reached the server at fullPath.
			if (daoManager.isFileAvailable(fullPath)) {
				daoManager.deleteFile(fullPath);
			}
		} catch (IOException e) {
			Log.e("solveLia", "UploadFileTask Upload file error", e);
		}
		setCompleted(false);
		// A cancel is flagged as interrupted, not as failed.
		setFailed(false);
		setInterrputed(true);
		changeStatus(5);

	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// A cancelled run posts neither a completion nor an error message.
		if (isCancelled) {
			return;
		}
		// Apart from a cancel, outcome depends only on error, even if doInBackground returned false.
		if (error == null) {
			setCompleted(true);
			setFailed(false);
			setInterrputed(false);
			setFinishDate(Calendar.getInstance().getTime());
			BusProvider.getInstance().post(new FileCompleteMessage(R.string.operation_upload, currentName, currentDestination, currentSize, currentMime, Calendar.getInstance().getTime(), fullPath));
		} else {
			setFailed(true);
			setInterrputed(false);
			BusProvider.getInstance().post(new FileErrorMessage(R.string.operation_upload, currentName, currentDestination, currentSize, currentMime, Calendar.getInstance().getTime(), error, fullPath));
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (values != null) {
			setProgress(values[0].intValue());
			// Throttle bus notifications
			if (System.currentTimeMillis() - lastUpdate > 300) {
				lastUpdate = System.currentTimeMillis();
				BusProvider.getInstance().post(new FileProgressMessage(getPosition(), R.string.operation_upload, values[0].intValue(), values[1], values[2], fullPath));
			}
		}
	}

}
