/*
 * Holds the values of one queued photo with plain setters and getters that do no checks, together
 * with the FileUploadSolveliaOperation that uploads it. Every field keeps its Java default (0 or
 * null) until its setter is called.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.belnolix.android.cloudnasfrontend.service.FileUploadSolveliaOperation;

/**
 * A photo of the upload queue (one row of the pics table) and the operation that uploads it.
 */
public class MediaItem {

	private int id;
	private int mediaId;
	private String name;
	private String location;
	/**
	 * A long, so sizes above the int range (about 2 GB) still fit.
	 */
	private long size;
	private String type;
	private int status;
	/**
	 * Null until setMediaUploadOperation is called; the getter returns the same reference that was
	 * set.
	 */
	private FileUploadSolveliaOperation mediaUploadOperation;

	public void setId(int id) {
		this.id = id;
	}

	public int getMediaId() {
		return mediaId;
	}

	public void setMediaId(int mediaId) {
		this.mediaId = mediaId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public FileUploadSolveliaOperation getMediaUploadOperation() {
		return mediaUploadOperation;
	}

	public void setMediaUploadOperation(FileUploadSolveliaOperation mediaUploadOperation) {
		this.mediaUploadOperation = mediaUploadOperation;
	}
}
