/*
 * Describes one transfer or preview operation for display: account, source and destination paths,
 * size, date, status, and two coded fields, mime and type. Mime codes are kept as they are, or
 * reduced to 0 when unknown. Type is stored as a small code but is passed in and returned as a
 * string resource id, so setType and getType convert in opposite directions.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import com.belnolix.android.cloudnasfrontend.R;

public class OperationItem {
	/**
	 * Mime codes, type codes and status codes overlap in value; for example, 1 is IMAGE,
	 * TYPE_DOWNLOAD and STATUS_TODO. Each code has meaning only for its own field.
	 */
	public static final int DIR = 4;
	public static final int HTML = 8;
	public final static int IMAGE = 1;
	public static final int MUSIC = 5;

	public static final int PDF = 2;
	public static final int STATUS_DONE = 3;
	public static final int STATUS_DOING = 2;
	public static final int STATUS_FAILED = 4;
	public static final int STATUS_INTERRUPTED = 5;
	public static final int STATUS_TODO = 1;
	public static final int TEXT = 3;
	public static final int TYPE_DOWNLOAD = 1;
	public static final int TYPE_PREVIEW = 3;
	public final static int TYPE_UPLOAD = 2;
	public static final int UNKNOWN = 6;
	public static final int VIDEO = 7;

	public static final int ZIP = 9;

	private String account;
	private String date;
	private String destination;
	private int id;
	private int mime;
	private long size;
	private String source;
	private int status;
	private int type;

	// Known mime codes are kept as they are; anything else becomes 0
	private int translateMime(final int realMime) {
		int value = 0;
		switch (realMime) {
		case IMAGE: {
			value = IMAGE;
			break;
		}
		case PDF: {
			value = PDF;
			break;
		}
		case TEXT: {
			value = TEXT;
			break;
		}
		case DIR: {
			value = DIR;
			break;
		}
		case VIDEO: {
			value = VIDEO;
			break;
		}
		case MUSIC: {
			value = MUSIC;
			break;
		}
		case HTML: {
			value = HTML;
			break;
		}
		case UNKNOWN: {
			value = UNKNOWN;
			break;
		}
		case ZIP: {
			value = ZIP;
			break;
		}
		}
		return value;
	}

	/**
	 * Maps a string resource id to a stored type code. Any other id stores 0, which getType turns
	 * back into 0.
	 */
	private int translateType(final int pType) {
		int value = 0;
		switch (pType) {
		case R.string.operation_download: {
			value = TYPE_DOWNLOAD;
			break;
		}
		case R.string.operation_upload: {
			value = TYPE_UPLOAD;
			break;
		}
		case R.string.operation_preview: {
			value = TYPE_PREVIEW;
			break;
		}
		}
		return value;
	}

	public String getAccount() {
		return account;
	}

	public String getDate() {
		return date;
	}

	public String getDefaultUri() {
		return source;
	}

	public String getDestination() {
		return destination;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the stored mime only if it is one of the nine known codes, and 0 otherwise. After
	 * setRealMime(12), getMime() gives 0 while getRealMime() gives 12.
	 */
	public int getMime() {
		int result = 0;
		switch (mime) {
		case IMAGE: {
			result = IMAGE;
			break;
		}
		case PDF: {
			result = PDF;
			break;
		}
		case TEXT: {
            result = TEXT;
            break;
        }
		case DIR: {
			result = DIR;
			break;
		}
		case VIDEO: {
			result = VIDEO;
			break;
		}
		case MUSIC: {
			result = MUSIC;
			break;
		}
		case HTML: {
            result = HTML;
            break;
        }
		case UNKNOWN: {
			result = UNKNOWN;
			break;
		}
		case ZIP: {
			result = ZIP;
			break;
		}
		}
		return result;
	}

	public int getRealMime() {
		return mime;
	}

	/**
	 * Returns the raw stored code, not a resource id, unlike getType.
	 */
	public int getRealType() {
		return type;
	}

	public long getSize() {
		return size;
	}

	public String getSource() {
		return source;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * Inverse of translateType: a stored TYPE_UPLOAD (2) becomes R.string.operation_upload. A
	 * stored 0 or any unknown code gives 0.
	 */
	public int getType() {
		int result = 0;
		switch (type) {
		case TYPE_DOWNLOAD: {
			result = R.string.operation_download;
			break;
		}
		case TYPE_UPLOAD: {
			result = R.string.operation_upload;
			break;
		}
		case TYPE_PREVIEW: {
			result = R.string.operation_preview;
			break;
		}
		}
		return result;
	}

	public void setAccount(final String account) {
		this.account = account;
	}

	public void setDate(final String date) {
		this.date = date;
	}

	/**
	 * Shares the source field, so setDefaultUri and setSource overwrite each other.
	 */
	public void setDefaultUri(final String defaultUri) {
		source = defaultUri;
	}

	public void setDestination(final String destination) {
		this.destination = destination;
	}

	public void setId(final int id) {
		this.id = id;
	}

	public void setMime(final int mime) {
		this.mime = translateMime(mime);
	}

	/**
	 * Skips the known-code filter that setMime applies and stores any int.
	 */
	public void setRealMime(final int mime) {
		this.mime = mime;
	}

	/**
	 * Stores a raw code. setType expects a resource id instead, so a code passed to it matches no
	 * case and stores 0.
	 */
	public void setRealType(final int type) {
		this.type = type;
	}

	public void setSize(final long size) {
		this.size = size;
	}

	public void setSource(final String source) {
		this.source = source;
	}

	public void setStatus(final int status) {
		this.status = status;
	}

	public void setType(final int type) {
		this.type = translateType(type);
	}
}
