/*
 * Immutable event describing a failed file operation: the same fields as FileCompleteMessage plus
 * the exception that ended it. Download passes its remote name as both currentName and fullPath,
 * while folder creation passes size -1, mime 4 and the operation_upload direction. The exception
 * and the Date are kept and returned as the same instances given to the constructor.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import java.util.Date;

public class FileErrorMessage {
	private final Exception error;

	private final int currentDirection;
	private final String currentName;
	private final String currentDestination;
	private final long currentSize;
	private final int currentMime;
	private final Date time;
	private final String fullPath;

	public FileErrorMessage(int currentDirection, String currentName, String currentDestination, long currentSize,
			int currentMime, Date time, Exception error, String fullPath) {
		super();
		this.currentDirection = currentDirection;
		this.currentName = currentName;
		this.currentDestination = currentDestination;
		this.currentSize = currentSize;
		this.currentMime = currentMime;
		this.time = time;
		this.error = error;
		this.fullPath = fullPath;
	}

	public String getCurrentDestination() {
		return currentDestination;
	}

	public int getCurrentDirection() {
		return currentDirection;
	}

	public int getCurrentMime() {
		return currentMime;
	}

	public String getCurrentName() {
		return currentName;
	}

	public long getCurrentSize() {
		return currentSize;
	}

	public Exception getError() {
		return error;
	}

	public String getFullPath() {
		return fullPath;
	}

	public Date getTime() {
		return time;
	}

}
