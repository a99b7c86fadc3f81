/*
 * Immutable event describing a finished file operation, which the operations shown here build in
 * onPostExecute. The download operation passes the local file path as currentName and its remote
 * name as fullPath, while folder creation passes size -1 and mime 4. The Date is stored and
 * returned as the same instance, so later changes to it by any holder show up in the message.
 */
package com.belnolix.android.cloudnasfrontend.bus;

import java.util.Date;

public class FileCompleteMessage {
	private final int currentDirection;
	private final String currentName;
	private final String currentDestination;
	private final long currentSize;
	private final int currentMime;
	private final Date time;
	private final String fullPath;

	public FileCompleteMessage(int currentDirection, String currentName, String currentDestination, long currentSize,
			int currentMime, Date time, String fullPath) {
		super();
		this.currentDirection = currentDirection;
		this.currentName = currentName;
		this.currentDestination = currentDestination;
		this.currentSize = currentSize;
		this.currentMime = currentMime;
		this.time = time;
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

	public String getFullPath() {
		return fullPath;
	}

	public Date getTime() {
		return time;
	}

}
