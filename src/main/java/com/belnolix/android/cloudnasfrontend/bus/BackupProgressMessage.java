/*
 * Mutable backup progress event: the operation type is fixed at construction, while progress and
 * quantity start at 0 and change only through their setters.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class BackupProgressMessage {

	private final int operationType;

	private int progress;

	private int quantity;

	public BackupProgressMessage(int operationType) {
		this.operationType = operationType;
	}

	public int getOperationType() {
		return operationType;
	}

	public int getProgress() {
		return this.progress;
	}

	public int getQuantity() {
		return this.quantity;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
