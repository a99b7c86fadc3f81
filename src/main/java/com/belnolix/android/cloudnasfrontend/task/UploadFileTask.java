/*
 * Uploads one local file to a WebDAV destination directory on a background thread and reports
 * progress and the outcome to an ASyncTaskFileUpload callback, keyed by the item's list position.
 * doInBackground reads the position, source path and destination directory, checks that the source
 * exists and publishes a zero progress. It then deletes any existing destination file, uploads
 * under a .part name and renames it. Finally it polls until the progress listener marks the upload
 * completed and builds the FileItem. The listener, the polling loop and onPostExecute share the
 * isCompleted, error, currentPosition and totalSize fields.
 */
package com.belnolix.android.cloudnasfrontend.task;

import android.content.Context;
import android.os.AsyncTask;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.asynctask.ASyncTaskFileUpload;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.pojo.FileItem;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.ProgressListener;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class UploadFileTask extends AsyncTask<String, Long, FileItem> {

	public static final int CHUNKINGVERSION = 3;

	/**
	 * Delay in milliseconds used while waiting for the upload to complete
	 */
	public static final int UPDATE_TIME = 500;

	private final DaoManager webDavManager;

    /**
     * Set by the progress listener's first transferred callback, which ends the polling in
     * postProcessUpload.
     */
    private boolean isCompleted = false;

	private Exception error;
	private int currentPosition;
	private String sourceName;
	private String destPath;
	private int fileType;
	private long totalSize;
	private boolean isChunking = false;

	private final ASyncTaskFileUpload async;
	private final Context context;

	public UploadFileTask(Context context, DaoManager webDavManager,
			ASyncTaskFileUpload async, boolean isChunking) {
		super();
		this.webDavManager = webDavManager;
		this.async = async;
		this.context = context;
		this.isChunking = isChunking;
	}

	private FileItem postProcessUpload(String destinationFileName, FileItem newItem) throws InterruptedException {
		//Wait for update to be done....
		Thread.sleep(UPDATE_TIME);

		// With totalSize 0 the loop is skipped, and the item is built right after the first sleep.
		if (totalSize > 0) {
			// Wait until the progress listener reports completion (or the
			// task is cancelled or fails) before validating the state.
			while (!isCompleted() && !isCancelled() && error == null) {
				Thread.sleep(UPDATE_TIME);
			}
		}

		if (!isCancelled() && error == null) {
			// Send progress 100
			publishProgress((long)currentPosition, (long)totalSize, totalSize);

			String[] sourceTab = sourceName.split("/");
			newItem.setFullPath(destPath + destinationFileName);
			newItem.setName(sourceTab[sourceTab.length - 1]);
			newItem.setMime(InternalFileUtils.getMimeFromPath(sourceName));
			newItem.setCreationDate(Calendar.getInstance());
			newItem.setLastModifiedDate(Calendar.getInstance());
			newItem.setSize(totalSize);
			newItem.setStatus(2);
		} else {
			// Called directly here, on the background thread, it publishes zero progress and
			// deletes the destination file.
			onCancelled();
		}

		return newItem;
	}

	private void preProcessUpload(File f) {
		fileType = FileItem.getMimeType(InternalFileUtils.getMimeFromPath(f.getAbsolutePath()));
		// Check and set the file type
		publishProgress((long)currentPosition, 0L, totalSize);
	}

	private void processUpload(String destinationFileName, File f) {
		try {

			if (webDavManager.isFileAvailable(destPath + destinationFileName)) {
				// the item is already there
				webDavManager.deleteFile(destPath + destinationFileName);
			}

			webDavManager.uploadFile(destPath, sourceName+".part", f, "application/octet-stream",
					new ProgressListener() {

						@Override
						public void transferred(Long... progress) {
							// progress[1] and progress[2] are forwarded as transferred and total,
							// tagged with this task's position.
							publishProgress((long)currentPosition, progress[1], progress[2]);
                            setCompleted(true);
						}

						@Override
						public void error(Exception ex) {
							Log.e("solveLia", "Uploading error....");
							// Stored for the polling loop, which stops as soon as error is
							// non-null.
							error = ex;
						}

						@Override
						public boolean isCancelled() {
							return UploadFileTask.this.isCancelled();
						}
					}, isChunking);

			webDavManager.rename(destPath  + destinationFileName +".part", destPath  + destinationFileName);

		} catch (IOException e) {
			// An IOException from the check, the delete, the upload or the rename stops the
			// remaining steps and becomes error.
			Log.e("solveLia", "UploadFileTask Upload file error", e);
			error = e;
		}
	}

	@Override
	protected FileItem doInBackground(String... params) {
		error = null;
		currentPosition = Integer.parseInt(params[0]);
		sourceName = params[1];
		destPath = params[2];
		FileItem newItem = null;
		String destinationFileName = StringUtils.getEncodedFileNameFromPath(sourceName);

        //we test that we have got the right file
		try {
			File f = new File(sourceName);
			 // A missing source is reported as an error and nothing is uploaded.
			 if (f.exists()) {
			 totalSize = f.length();
			 
			 preProcessUpload(f);
             // Upload the file
			 processUpload(destinationFileName, f);
			 } else {
			 error = new FileNotFoundException(sourceName);
			 return null;
			 }

			newItem = postProcessUpload(destinationFileName, new FileItem());

		} catch (InterruptedException e) {
			// Interruption ends like a cancellation. newItem stays null, and error stays null
			// unless the deletion fails, so onPostExecute then calls postExecuteUpload with null.
			onCancelled();
		}
		return newItem;
	}

    public boolean isCompleted() {
        return this.isCompleted;
    }

	@Override
	protected void onCancelled() {
		super.onCancelled();
		// Resets the item's progress to zero for the callback.
		publishProgress((long)currentPosition, 0L, totalSize);

		try {
			String destinationFileName = StringUtils
					.getEncodedFileNameFromPath(sourceName);
			if (webDavManager.isFileAvailable(destPath + "/"
					+ destinationFileName)) {
				// the item is already there
				webDavManager.deleteFile(destPath + "/" + destinationFileName);
			}
		} catch (IOException e) {
			error = e;
		}
	}

	@Override
	protected void onPostExecute(FileItem newItem) {
		super.onPostExecute(newItem);

		if (async != null) {
			if (error == null) {
				async.postExecuteUpload(currentPosition, newItem);
			} else {
				async.postError(currentPosition, error);
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		// values are [position, transferred, total]; position and total are copied back into the
		// fields on the UI thread.
		currentPosition = values[0].intValue();
		totalSize = values[2];
		if (async != null) {
			async.setProgress(currentPosition, values[1], totalSize);
		}
	}

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }
}
