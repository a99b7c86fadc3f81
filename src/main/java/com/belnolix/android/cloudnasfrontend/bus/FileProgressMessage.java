/*
 * Immutable progress event holding a position, a direction, a percentage and bytes done out of a
 * total, for example 25, 512 and 2048 from a download.
 */
package com.belnolix.android.cloudnasfrontend.bus;

public class FileProgressMessage {
	private final String fullPath;
	private final int position;
	private final int direction;
	private final int percent;
	private final long progress;
	private final long total;

	/**
	 * progress and total arrive boxed and are unboxed here, so a null for either throws
	 * NullPointerException.
	 */
	public FileProgressMessage(int position, int direction, int percent, Long progress, Long total, String fullPath) {
		super();
		this.position = position;
		this.direction = direction;
		this.percent = percent;
		this.progress = progress;
		this.total = total;
		this.fullPath = fullPath;

	}

	public int getDirection() {
		return direction;
	}

	public String getFullPath() {
		return fullPath;
	}

	public int getPercent() {
		return percent;
	}

	public int getPosition() {
		return position;
	}

	public long getProgress() {
		return progress;
	}

	public long getTotal() {
		return total;
	}

}
