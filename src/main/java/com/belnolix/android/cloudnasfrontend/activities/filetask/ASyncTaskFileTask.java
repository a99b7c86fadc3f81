package com.belnolix.android.cloudnasfrontend.activities.filetask;

import java.util.Date;

/**
 * Callbacks a file task uses to report progress and its final state. Every callback names its task
 * by taskId, so one listener can follow several tasks at once.
 */
public interface ASyncTaskFileTask {
	/**
	 * override this method to define the display of each progress update
	 * 
	 * @param currentTaskId
	 *            the id of the task where the progress is being calculated
	 * @param currentPercentProgress
	 *            the current progression percent of the loading task
	 */
	public void setProgress(Integer currentTaskId,
			int currentPercentProgress, Integer currentMode, Long loadTotalSize, Long loadedLength, Object object);

	/**
	 * override this method to specify the behavior to adopt when an upload task
	 * is completed
	 */
	public void postExecuteUpload(Integer taskId, Boolean result, Date delay);

	/**
	 * override this method to specify the behavior to adopt when an download
	 * task is completed
	 */
	public void postExecuteDownload(Integer taskId, Boolean result, Date delay, Object sendToApp);

	/**
	 * override this method to specify the behavior when a task has ended in
	 * error
	 */
	public void postError(Integer taskId, int loadtype, Exception e, Date delay, Object sendToApp);

	/**
	 * override this method to specify the behavior when a task has been
	 * cancelled
	 */
	public void postCancelled(Integer taskId);
}
