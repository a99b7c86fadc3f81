package com.belnolix.android.cloudnasfrontend.activities.filetask;

import com.belnolix.android.cloudnasfrontend.service.SolveliaOperationService;

/**
 * Parameters of a file task
 */
public class FileParameters {
	private SolveliaOperationService service;

	/**
	 * The setter docs describe these arrays as per-file info lists. Nothing here checks that they
	 * have the same length or line up entry by entry.
	 */
	private String[] fileListDest;

	private String[] fileListType;

	private String[] fileListName;

	private String[] fileListMime;

	/**
	 * Sizes are kept as strings, and nothing in this class parses them.
	 */
	private String[] fileListSize;

	public String[] getFileListDest() {
		return fileListDest;
	}

	public String[] getFileListMime() {
		return fileListMime;
	}

	public String[] getFileListName() {
		return fileListName;
	}

	public String[] getFileListSize() {
		return fileListSize;
	}

	public String[] getFileListType() {
		return fileListType;
	}

	public SolveliaOperationService getService() {
		return service;
	}

	/**
	 * Info list of each dest files
	 * 
	 * @param fileListDest
	 */
	public void setFileListDest(String[] fileListDest) {
		// The setters keep the caller's array itself, not a copy, so later changes the caller
		// makes to it show through the getters.
		this.fileListDest = fileListDest;
	}

	/**
	 * Info list of each file mime
	 * 
	 * @param fileListMime
	 */
	public void setFileListMime(String[] fileListMime) {
		this.fileListMime = fileListMime;
	}

	/**
	 * Info list of each file name (eg. image.jpg)
	 * 
	 * @param fileListName
	 */
	public void setFileListName(String[] fileListName) {
		this.fileListName = fileListName;
	}

	/**
	 * Info list of each file size
	 * 
	 * @param fileListSize
	 */
	public void setFileListSize(String[] fileListSize) {
		this.fileListSize = fileListSize;
	}

	/**
	 * Info list of each file type
	 * 
	 * @param fileListType
	 */
	public void setFileListType(String[] fileListType) {
		this.fileListType = fileListType;
	}

	public void setService(SolveliaOperationService service) {
		this.service = service;
	}
}
