/*
 * Creates a remote folder on a background thread and reports the outcome on the shared bus.
 * doInBackground encodes the destination and name into one path and uses it as the operation key.
 * It then calls DaoManager.createFolder and polls isFileAvailable until the folder is seen or the
 * attempt limits run out. The last exception, if any, stays in error; onPostExecute turns it into
 * a FileErrorMessage, or on null marks the operation completed and posts a FileCompleteMessage.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import android.content.Context;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.dao.DaoManager;
import com.belnolix.android.cloudnasfrontend.service.FileCreateFolderSolveliaOperation;
import com.belnolix.android.cloudnasfrontend.service.SolveliaSafeOperationAsyncTask;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Calendar;

public class FileCreateFolderBusOperation extends
		SolveliaSafeOperationAsyncTask<Void, Long, Boolean> {
	
	private static final int ATTEMPTS_DELAY = 1000;
	/**
	 * ATTEMPTS_MAX bounds both the number of createFolder calls and the total number of
	 * availability polls, which are ATTEMPTS_DELAY milliseconds apart.
	 */
	private static final int ATTEMPTS_MAX = 10;
	private Exception error;
	private long lastUpdate;

	private final String currentDestination;
	private final String currentName;
	private final DaoManager daoManager;
	private final Context context;
	private String fullPath;
	/**
	 * Set once the folder is seen on the server, which ends the retry loop.
	 */
	private boolean isCreationComplete;
	
  
	public FileCreateFolderBusOperation(DaoManager daoManager, Context context, String currentName,
			 String currentDestination) {
			this.daoManager = daoManager;
			this.context = context;
			this.currentName = currentName;
			this.currentDestination = currentDestination;
		}
	
	/**
	 * Refuses cancellation: returns false and leaves the task running.
	 */
	@Override
	public boolean cancel(boolean mayInterruptIfRunning) {
		return false;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		this.error = null;
		String newFileName = null;
		Log.d("solveLia", "Encoding create folder sthing   " + currentDestination);
		try {
			// Destination and name are joined with a slash before encoding; if encoding throws,
			// newFileName stays null and that null becomes both the key and the path.
			newFileName = StringUtils.fileSplitEncode(StringUtils.stripLastSlash(currentDestination) + "/"
					+ currentName);

		} catch (UnsupportedEncodingException e) {
			Log.d("solveLia", "UnsupportedEncodingException Previsualisation " + currentDestination, e);

		} catch (ParseException e) {
			Log.d("solveLia", "ParseException Previsualisation " + currentDestination, e);

		}
		Log.d("solveLia", "Encoding create folder sthing  " + newFileName);
		this.fullPath = newFileName;

		// The key is set here, once the encoded path is known, not in the constructor.
		setKey(fullPath);
		checkConnection();
		
		int attemptNumber = 0;
		// qtyAttempts counts polls across all attempts and is never reset, so once it reaches 10,
		// each later createFolder call is followed by only one poll.
		int qtyAttempts = 0;
		while(attemptNumber<ATTEMPTS_MAX && !isCreationComplete){
			attemptNumber++;
		try {
			
			daoManager.createFolder(fullPath);
				boolean isFileAvailable;
				// poll until the new folder is visible on the server
				do{
					qtyAttempts++;
					isFileAvailable = daoManager.isFileAvailable(fullPath);
					if(isFileAvailable){
						isCreationComplete = true;
						this.error = null;
					}else{
						try {
							Thread.sleep(ATTEMPTS_DELAY);
						} catch (InterruptedException e) {
							Log.e("solveLia", "Login Sleep interrupted", e);
						}
					}
				}while(!isFileAvailable && qtyAttempts<ATTEMPTS_MAX);
		
			} catch (Exception e) {
				// Keeps the last exception. A later successful attempt clears it, so
				// onPostExecute then reports success.
				this.error = e;
				Log.e("solveLia", "FileUploadSolveliaOperation error", e);
				this.isCreationComplete = false;
			} 
		}
	
		// Always true; onPostExecute decides success or failure from error alone.
		return true;
	}

	@Override
	public FileCreateFolderSolveliaOperation duplicate() {
		// Returns a FileCreateFolderSolveliaOperation built from the same name and destination, not
		// an instance of this class.
		return new FileCreateFolderSolveliaOperation(daoManager, getAsync(), context,
				currentName, currentDestination);
	}

	@Override
	public Context getContext() {
		return context;
	}

	public String getDestination() {
		return this.currentDestination;
	}

	/**
	 * Fixed mime value 4, the same value both result messages carry.
	 */
	public int getMime() {
		return 4;
	}

	@Override
	public String getName() {
		return this.currentName;
	}

	/**
	 * Reports the upload type, while the success message is tagged operation_create.
	 */
	@Override
	public int getType() {
		return R.string.operation_upload;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		Log.d("solveLia", "onPostExecute create folder sthing  " + currentName);
		Log.d("solveLia", "onPostExecute create folder sthing  " + currentDestination);
		Log.d("solveLia", "onPostExecute create folder sthing  " + fullPath);

		// A null error means the last attempt threw nothing; both messages carry size -1.
		if (this.error == null) {
			setCompleted(true);
			setFailed(false);
			setInterrputed(false);
			setFinishDate(Calendar.getInstance().getTime());

			BusProvider.getInstance().post(
					new FileCompleteMessage(R.string.operation_create,
							currentName, currentDestination, -1,
							4, Calendar
									.getInstance().getTime(), fullPath));
		} else {
			setFailed(true);
			setInterrputed(false);
			BusProvider.getInstance().post(
					new FileErrorMessage(R.string.operation_upload,
							currentName, currentDestination, -1,
							4, Calendar
									.getInstance().getTime(), error, fullPath));
		}
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		super.onProgressUpdate(values);
		if (values != null) {
			// values must hold at least three entries (percent, bytes done, total), as
			// FileProgressMessage takes them; lastUpdate starts at 0, so the first update is
			// always posted, and later ones within 300 ms of the last post only set the progress.
			setProgress(values[0].intValue());
			// throttle progress messages on the bus
			if (System.currentTimeMillis() - lastUpdate > 300) {
				lastUpdate = System.currentTimeMillis();
				BusProvider.getInstance().post(
						new FileProgressMessage(getPosition(),
								R.string.operation_create, values[0]
										.intValue(), values[1], values[2],
								fullPath));
			}
		}
	}

}
