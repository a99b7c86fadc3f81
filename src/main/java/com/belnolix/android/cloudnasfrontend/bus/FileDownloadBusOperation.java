/*
 * Downloads one remote file to local storage on a background thread, retrying and reporting
 * progress and the outcome on the shared bus. doInBackground encodes the name and calls
 * downladFile. downladFile works out the local path, fetches the file only when no local copy of
 * the expected size exists, streams it through readToFile and records currentLocation.
 * Cancellation is a volatile flag set by cancel(), checked together with isCancelled() before each
 * attempt, for each chunk and after the transfer. onPostExecute turns the error field into a
 * FileErrorMessage, and onProgressUpdate posts throttled FileProgressMessages.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.dao.HttpGetResponse;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RackSpaceException;
import com.belnolix.android.cloudnasfrontend.service.SolveliaSafeOperationAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.InternalFileUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.crashreport.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;

public class FileDownloadBusOperation extends SolveliaSafeOperationAsyncTask<Void, Long, Boolean> {
	private final Context context;
	private Exception error;
	private long lastUpdate;
	/**
	 * Written by cancel() and abort() and read on the worker thread, hence volatile.
	 */
	private volatile boolean isCancelled;
	private final String currentName;
	private final int currentMime;
	private final long currentSize;
	private final String defaultUri;
	private final DaoManager daoManager;
	/**
	 * Null when built with the first constructor; prepareDestination then derives the local path.
	 */
	private String currentDestination;
	/**
	 * Local path of the file, set only when downladFile ends without cancellation, and null
	 * otherwise.
	 */
	private String currentLocation;
	/**
	 * Up to 4 attempts, 5000 ms apart, for failures that escape downladFile.
	 */
	private static final int ATTEMPTS_MAX = 4;
	private static final int ATTEMPTS_DELAY = 5000;

	/**
	 * Leaves currentDestination null, so the file goes under the folder InternalFileUtils gives
	 * for its mime; the key is the name before encoding.
	 */
	public FileDownloadBusOperation(DaoManager daoManager, Context context, String defaultUri, String currentName,
			int currentMime, long currentSize, String account) {
		this.daoManager = daoManager;
		this.context = context;
		this.isCancelled = false;
		this.currentMime = currentMime;
		this.currentName = currentName;
		this.currentSize = currentSize;
		this.defaultUri = defaultUri;

		setAccount(account);
		this.setKey(currentName);
	}

	public FileDownloadBusOperation(DaoManager daoManager, Context context, String defaultUri, String currentName,
			String currentDestination, int currentMime, long currentSize, String account) {
		this.daoManager = daoManager;
		this.context = context;

		this.isCancelled = false;
		this.currentMime = currentMime;
		this.currentName = currentName;
		this.currentSize = currentSize;
		this.defaultUri = defaultUri;
		this.currentDestination = currentDestination;
		setAccount(account);
		this.setKey(currentName);
	}

	 /**
	  * Only sets the flag and returns true; the running loops see it at their next check, and
	  * downladFile then aborts and deletes the file.
	  */
	 @Override
	 public boolean cancel(boolean mayInterruptIfRunning) {
		 this.isCancelled = true;
		 return true;
	 }


	@Override
	protected Boolean doInBackground(Void... notused) {
		boolean success = false;
		try {
			// Short pause before starting; an interrupt here is ignored.
			Thread.sleep(100);
		} catch (InterruptedException e1) {
		}
		this.error = null;
		// A cancel before the first attempt returns false with error still null, so onPostExecute
		// posts nothing.
		if (this.isCancelled || isCancelled()) {
			return success;
		}
		checkConnection();
		int attemptNumber = 0;
		while (attemptNumber < ATTEMPTS_MAX && !success && !this.isCancelled && !isCancelled()) {
			 attemptNumber++;
			// Each attempt clears error, so only the outcome of the last attempt reaches
			// onPostExecute.
			this.error = null;
			try {
				saveOperation();
				String encodedName = null;

				Log.d("solveLia", "Encoding sthing Download File  " + currentName);
				try {
					encodedName = StringUtils.fileSplitEncode(currentName);

				} catch (UnsupportedEncodingException e) {
					Log.d("solveLia", "UnsupportedEncodingException Previsualisation " + currentName, e);

				} catch (ParseException e) {
					Log.d("solveLia", "ParseException Previsualisation " + currentName, e);

				}

				Log.d("solveLia", "Encoding sthing Download File  " + currentName);
				// downladFile handles RackSpaceException and IOException itself and stores them in
				// error, so those cases still set success and end the loop; only exceptions
				// escaping it, or thrown by saveOperation, lead to a retry after ATTEMPTS_DELAY.
				downladFile(encodedName, currentMime, currentSize, currentDestination);
				success = true;
			} catch (Exception e) {
					changeStatus(4);
          this.error = e;
          Log.e("solveLia", "FileDownloadSolveliaOperation error ", e);
			}
			if(!success){
				try {
					Thread.sleep(ATTEMPTS_DELAY);
				} catch (InterruptedException e) {
					 Log.e("solveLia", "Login Sleep interrupted", e);
				}
			}
		}
		return success;
	}

	
	/**
	 * Resolves the local path from the last element of the encoded name and downloads unless a
	 * matching local copy exists. It then either records currentLocation or, when cancelled,
	 * aborts the request and deletes the file.
	 */
	private void downladFile(String encodedName, int currentMime, long currentSize,
			String currentDestination) {
		HttpGetResponse response = null;
		String fileName = null;
		try {
			fileName = prepareDestination(currentMime, currentDestination, StringUtils.splitToLastElement(encodedName));
			File localFile = new File(fileName);
			// download only when no complete local copy exists yet
			if (isFilePreExists(localFile, currentSize) && !this.isCancelled && !isCancelled()) {

				response = daoManager.downloadFile(context, encodedName);
				readToFile(currentSize, response, fileName);
			}
			
			if(!this.isCancelled && !isCancelled()) {
				currentLocation = fileName;
				changeStatus(3);
			} else {
				abort(response, fileName);
				changeStatus(4);
			}
			
			// The stream is closed only on this path; the IOException path aborts the HTTP request
			// instead.
			if (response != null && response.getInputStream() != null)
				response.getInputStream().close();
			
		} catch (RackSpaceException e){
	            try {
	              // An unauthorized response makes the DAO reinitialize before any later attempt;
	              // a DeletedAccountException thrown here is stored as error instead and skips
	              // changeStatus(4).
	              if (ConnectionManager.getInstance(context).checkUnauthorized(e)) {
	                daoManager.initialize(context);
	              }
	              this.error = e;
	              changeStatus(4);

	            } catch (DeletedAccountException e1) {
	              Log.e("solveLia", "Error getting filelist", e);
	              this.error = e1;
	            }
	            Log.e("solveLia", "Download file, io exception", e);

			
		}catch (IOException e) {
			Log.e("solveLia", "Download file, io exception", e);
			if (response != null && response.getHttpGet() != null) {
				response.getHttpGet().abort();
			}
			this.error = e;
			changeStatus(4);
		}
	}

	/**
	 * Returns true when a download is needed: the path is missing, is not a regular file, or has a
	 * length other than currentSize. Example: a 2048-byte local file with currentSize 2048 gives
	 * false and the transfer is skipped.
	 */
	private boolean isFilePreExists(File localFile, long currentSize) {
		boolean result = true;

		if (!localFile.exists() || !localFile.isFile() || localFile.length() != currentSize) {
			result = true;
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Streams the response into localFile in 1024-byte chunks and overwrites earlier content,
	 * until read returns 0 or -1 or cancellation is seen. Progress is published after each chunk,
	 * and the output stream is closed even when reading fails.
	 */
	private void readToFile(long currentSize, HttpGetResponse response, String localFile) throws IOException {

		FileOutputStream fileOutput = new FileOutputStream(localFile, false);
		try {
		// byte buffer
		byte[] buffer = new byte[1024];
		long downloadedSize = 0;
		// now, read through the input buffer and write the contents to the file
		int bufferLength = response.getInputStream().read(buffer);
		while (bufferLength > 0 && !this.isCancelled && !isCancelled()) {
			// add the data in the buffer to the file output stream
			fileOutput.write(buffer, 0, bufferLength);
			// add up the size so we know how much is downloaded
			downloadedSize += bufferLength;

			// Example: 512 of 2048 bytes gives 0.25 * 100 = 25; the float division keeps the
			// fraction before the cast.
			long percentage = (long) (((float) downloadedSize / currentSize) * 100);
			publishProgress(new Long[] { percentage, downloadedSize, currentSize });

			// read the next buffer
			bufferLength = response.getInputStream().read(buffer);
			Log.d("solveLia", "Downloading in progress " + percentage + " / "
					+ downloadedSize + " / " + currentSize);
		}
		fileOutput.flush();
		} finally {
			fileOutput.close();
		}
	}

	// builds the local path when no destination is given, creating its folder
	private String prepareDestination(int currentMime, String currentDestination, String currentFileName) {

		if (currentDestination == null) {

			String path = InternalFileUtils.getDestinationPath(currentMime, context);

			File dir = new File(path);
			dir.mkdirs();

			// Path and file name are joined with no separator added; a non-null destination is
			// returned unchanged.
			currentDestination = path + currentFileName;
		}
		return currentDestination;
	}

	/**
	 * Marks the operation cancelled, aborts the HTTP request if one was made, and deletes the file
	 * at fileName, whether it was just written or was an earlier complete copy.
	 */
	private void abort(HttpGetResponse response, String fileName) {
		this.isCancelled = true;
			Log.d("solveLia", "Aborting download of " + fileName);
		if (response != null && response.getHttpGet() != null) {
			response.getHttpGet().abort();
		}
		File fileToDelete = new File(fileName);
		if (fileToDelete.exists()) {
			fileToDelete.delete();
		}
	}


	/**
	 * Returns null, so no copy of this operation is produced.
	 */
	@Override
	public FileDownloadBusOperation duplicate() {
		return null;
	}

	@Override
	public Context getContext() {
		return context;
	}

	public String getDefaultUri() {
		return defaultUri;
	}

	public String getDownloadFullpath() {
		return currentLocation;
	}

	public int getMime() {
		return currentMime;
	}

	/**
	 * Strips the defaultUri prefix by length: with a 5-character defaultUri, currentName
	 * "files/a.txt" gives "/a.txt"; a currentName shorter than defaultUri makes substring throw.
	 */
	@Override
	public String getName() {
		String s = currentName.substring(defaultUri.length());
		return s;
	}

	public String getRelativeName() {
		return currentName;
	}

	public long getSize() {
		return currentSize;
	}

	@Override
	public int getType() {
		return R.string.operation_download;
	}

	/**
	 * Marks the operation interrupted, neither completed nor failed, and posts nothing on the bus.
	 */
	@Override
	protected void onCancelled() {
		super.onCancelled();
		setCompleted(false);
		setFailed(false);
		setInterrputed(true);
	}

	/**
	 * With no error, the success message is posted only if the flag is unset, with the local path
	 * as its name and the remote name as its full path; errors go to ErrorReporter before the
	 * FileErrorMessage is posted.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if (this.error == null) {
			if (!this.isCancelled) {
				setCompleted(true);
				setFailed(false);
				setInterrputed(false);
				setFinishDate(Calendar.getInstance().getTime());

				BusProvider.getInstance().post(
						new FileCompleteMessage(R.string.operation_download, currentLocation, currentDestination,
								currentSize, currentMime, Calendar.getInstance().getTime(), currentName));
			}
		} else {
			ErrorReporter.getInstance().reportException(this.error);
			setFailed(true);
			setInterrputed(false);
			BusProvider.getInstance().post(
					new FileErrorMessage(R.string.operation_download, currentName, currentDestination, currentSize,
							currentMime, Calendar.getInstance().getTime(), error, currentName));
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (values != null) {
			// Same 300 ms throttle as folder creation; values[0] is the percentage, and values[1]
			// and values[2] are the bytes done and the total from readToFile.
			setProgress(values[0].intValue());
			// throttle progress messages on the bus
			if (System.currentTimeMillis() - lastUpdate > 300) {
				lastUpdate = System.currentTimeMillis();
				BusProvider.getInstance().post(
						new FileProgressMessage(getPosition(), R.string.operation_download, values[0].intValue(),
								values[1], values[2], currentName));
			}
		}

	}

}
