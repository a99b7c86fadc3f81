package com.belnolix.android.cloudnasfrontend.bus;

/**
 * Reports how many of the files of a restore are done, out of the total.
 */
public class OperationProgressMessage {

	private final int progress;

	private final int total;

	public OperationProgressMessage(int progress, int total) {
		this.progress = progress;
		this.total = total;
	}

	public int getProgress() {
		return this.progress;
	}

	public int getTotal() {
		return this.total;
	}

}
