/*
 * Immutable event pairing a full path with a direction value, both fixed at construction and only
 * read through getters.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class FileCancelMessage {

	private final String fullPath;
	private final int currentDirection;

	public FileCancelMessage(String fullPath, int currentDirection) {
		super();
		this.fullPath = fullPath;
		this.currentDirection = currentDirection;
	}

	public int getCurrentDirection() {
		return currentDirection;
	}

	public String getFullPath() {
		return fullPath;
	}

}
