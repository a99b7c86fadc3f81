/*
 * Mutable settings read by ImageCache.init, which copies each value once while building its
 * caches, so setters called afterwards change nothing for that cache. Defaults are 3 MB memory,
 * 200 MB disk with a 3 MB floor, JPEG at quality 70, both caches on, and no disk clear at start.
 * Sizes are int byte counts, e.g. 1024*1024*200 = 209,715,200.
 */
package com.belnolix.android.cloudnasfrontend.activities.mediaexplorer;

import android.graphics.Bitmap;

/**
 * A holder class that contains cache parameters.
 */
public class ImageCacheParams {
	/**
	 * A byte budget, since ImageCache sizes each entry with MediaUtils.getBitmapSize.
	 */
	private int memCacheSize = 1024 * 1024 * 3; // 3MB
	private int diskCacheSize = 1024 * 1024 * 200; // 200MB
	/**
	 * Passed to DiskLruCache.openCache after the maximum size.
	 */
	private int minDiskCacheSize = 1024 * 1024 * 3; // 3MB
	private Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * Handed to setCompressParams together with compressFormat; Bitmap.compress takes values from
	 * 0 to 100.
	 */
	private int compressQuality = 70;
	private boolean memoryCacheEnabled = true;
	private boolean diskCacheEnabled = true;
	/**
	 * When true, ImageCache clears the disk cache right after opening it.
	 */
	private boolean clearDiskCacheOnStart = false;
	/**
	 * Selects the cache directory through DiskLruCache.getDiskCacheDir.
	 */
	private String uniqueName;

	/**
	 * Create a set of image cache parameters that can be provided to
	 * {@link ImageCache}.
	 * 
	 * @param uniqueName
	 *            A unique name that will be appended to the cache directory to
	 *            append for this cache.
	 */
	public ImageCacheParams(final String uniqueName) {
		// Only the name is set here; every other field keeps its default.
		this.uniqueName = uniqueName;
	}

	public Bitmap.CompressFormat getCompressFormat() {
		return compressFormat;
	}

	public int getCompressQuality() {
		return compressQuality;
	}

	public int getDiskCacheSize() {
		return diskCacheSize;
	}

	public int getMemCacheSize() {
		return memCacheSize;
	}

	public int getMinDiskCacheSize() {
		return minDiskCacheSize;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public boolean isClearDiskCacheOnStart() {
		return clearDiskCacheOnStart;
	}

	public boolean isDiskCacheEnabled() {
		return diskCacheEnabled;
	}

	public boolean isMemoryCacheEnabled() {
		return memoryCacheEnabled;
	}

	public void setClearDiskCacheOnStart(final boolean clearDiskCacheOnStart) {
		this.clearDiskCacheOnStart = clearDiskCacheOnStart;
	}

	public void setCompressFormat(final Bitmap.CompressFormat compressFormat) {
		this.compressFormat = compressFormat;
	}

	public void setCompressQuality(final int compressQuality) {
		this.compressQuality = compressQuality;
	}

	public void setDiskCacheEnabled(final boolean diskCacheEnabled) {
		this.diskCacheEnabled = diskCacheEnabled;
	}

	public void setDiskCacheSize(final int diskCacheSize) {
		this.diskCacheSize = diskCacheSize;
	}

	public void setMemCacheSize(final int memCacheSize) {
		this.memCacheSize = memCacheSize;
	}

	public void setMemoryCacheEnabled(final boolean memoryCacheEnabled) {
		this.memoryCacheEnabled = memoryCacheEnabled;
	}

	public void setMinDiskCacheSize(final int minDiskCacheSize) {
		this.minDiskCacheSize = minDiskCacheSize;
	}

	public void setUniqueName(final String uniqueName) {
		this.uniqueName = uniqueName;
	}
}
