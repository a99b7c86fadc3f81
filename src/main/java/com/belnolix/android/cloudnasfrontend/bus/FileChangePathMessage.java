/*
 * Immutable event carrying one full path string, set once at construction.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class FileChangePathMessage {

	private final String fullPath;

	public FileChangePathMessage(String fullPath) {
		super();
		this.fullPath = fullPath;
	}

	public String getFullPath() {
		return fullPath;
	}

}
