/*
 * Carries one file task request: a direction code (UPLOAD, DOWNLOAD or RENAME) plus string arrays
 * for destinations, names, types, MIME strings and sizes. Each setter stores the caller's array
 * reference directly, so later changes to that array show through the getters.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

public class FileTaskMessage {

	public static final int UPLOAD = 1;
	public static final int DOWNLOAD = 2;
	public static final int RENAME = 3;

	/** Repertory */
	private String[] itemDest;
	/** Origin */
	private String[] itemName;
	private String[] itemType;
	private String[] itemMime;
	/**
	 * Sizes are kept as strings, not numbers.
	 */
	private String[] itemSize;

	/**
	 * Holds whatever int setDirection receives; nothing checks it against the three constants.
	 */
	private int direction;

	/**
	 * Upload , download or rename
	 */
	public int getDirection() {
		return this.direction;
	}

	public String[] getItemDest() {
		return this.itemDest;
	}

	public String[] getItemMime() {
		return this.itemMime;
	}

	public String[] getItemName() {
		return this.itemName;
	}

	public String[] getItemSize() {
		return this.itemSize;
	}

	public String[] getItemType() {
		return this.itemType;
	}

	/**
	 * @param direction
	 *            DOWNLOAD for a download, UPLOAD for an upload, RENAME for a move
	 */
	public void setDirection(final int direction) {
		this.direction = direction;
	}

	public void setItemDest(final String[] itemDest) {
		this.itemDest = itemDest;
	}

	public void setItemMime(final String[] itemMime) {
		this.itemMime = itemMime;
	}

	public void setItemName(final String[] itemName) {
		this.itemName = itemName;
	}

	public void setItemSize(final String[] itemSize) {
		this.itemSize = itemSize;
	}

	public void setItemType(final String[] itemType) {
		this.itemType = itemType;
	}

}
