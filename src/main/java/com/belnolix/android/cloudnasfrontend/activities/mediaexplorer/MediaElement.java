package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

/**
 * The natural order puts the newest timestamp first. The one exception is two folders, which
 * compare by location ignoring case. Any pair that is not two folders compares as 0 only when
 * the timestamps are equal.
 */
public class MediaElement implements Comparable<MediaElement> {
	
	/**
	 * These are the type constants. ImageWorker only loads IMAGE and VIDEO, and ImageAdapter shows
	 * DIR as a folder name under a shared header.
	 */
	public static final int IMAGE = 1;
	public static final int VIDEO = 2;
	public static final int DIR = 3;
	
	private final String mediaLocation;
	private boolean mediaSelection;

	private int mediaType;
	private long mediaSize;
	private long mediaTimestamp;

	/**
	 * Constructor
	 * 
	 * @param mediaLocation
	 *            corresponds to the full path of the media
	 * @param mediaType
	 *            is one type amongst IMAGE, VIDEO or DIR.
	 * @param fileSize
	 *            is the size of the file.
	 */
	public MediaElement(final String mediaLocation, final int mediaType,
			final long fileSize, final long mediaTimestamp) {
		this.mediaLocation = mediaLocation;
		// Every element starts out unselected.
		this.mediaSelection = false;
		this.mediaType = mediaType;
		this.mediaSize = fileSize;
		this.mediaTimestamp = mediaTimestamp;
	}

	@Override
	public int compareTo(final MediaElement object) {
		if (this.mediaType == object.mediaType) {
			if (this.mediaType == DIR) {
				return this.mediaLocation.compareToIgnoreCase(object.mediaLocation);
			} else {
				return Long.compare(object.mediaTimestamp, this.mediaTimestamp);
			}
		} else {
			// Items of different types are also ordered by timestamp, so folders sort among the
			// media by their dates.
			return Long.compare(object.mediaTimestamp, this.mediaTimestamp);
		}
	}

	public String getMediaLocation() {
		return mediaLocation;
	}

	public long getMediaSize() {
		return mediaSize;
	}

	public long getMediaTimestamp() {
		return mediaTimestamp;
	}

	public int getMediaType() {
		return mediaType;
	}

	public boolean isMediaSelection() {
		return mediaSelection;
	}

	public void setMediaSelection(final boolean mediaSelection) {
		this.mediaSelection = mediaSelection;
	}

	public void setMediaSize(final long mediaSize) {
		this.mediaSize = mediaSize;
	}

	public void setMediaTimestamp(final long mediaTimestamp) {
		this.mediaTimestamp = mediaTimestamp;
	}

	public void setMediaType(final int mediaType) {
		this.mediaType = mediaType;
	}
}
