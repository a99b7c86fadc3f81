/*
 * Turns the headers of an HTTP response into a name-to-value map and parses selected ones into
 * typed fields for account, container and object responses. All parsing happens once, in the
 * constructor. The getters return the parsed values, and the setters overwrite a field without
 * touching the map. An absent numeric header leaves its field at zero and an absent string header
 * leaves null, while a numeric header with a non-numeric value makes the constructor throw
 * NumberFormatException. Header names are matched exactly, so a header sent in different letter
 * case is not found.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseMetadata {

	private static final String X_ACCOUNT_BYTES_USED = "X-Account-Bytes-Used";
	private static final String ACCEPT_RANGES = "Accept-Ranges";
	private static final String CONNECTION = "Connection";
	private static final String CONTENT_TYPE = "Content-Type";
	private static final String X_ACCOUNT_OBJECT_COUNT = "X-Account-Object-Count";
	private static final String X_TIMESTAMP = "X-Timestamp";

	private static final String X_ACCOUNT_CONTAINER_COUNT = "X-Account-Container-Count";
	private static final String DATE = "Date";
	private static final String X_CONTAINER_OBJECT_COUNT = "X-Container-Object-Count";
	private static final String X_TRANS_ID = "X-Trans-Id";

	private static final String X_CONTAINER_BYTES_USED = "X-Container-Bytes-Used";
	private static final String CONTENT_LENGTH = "Content-Length";

	/**
	 * Holds every received header under its exact name; when a name repeats, the later header
	 * overwrites the earlier value because the loop puts them in array order.
	 */
	private final Map<String, String> map = new HashMap<String, String>();
	private String acceptRanges;
	private long accountBytesUsed;
	private String connection;
	private String contentType;
	private int accountObjectCount;
	/**
	 * Parsed with Double.parseDouble so a fractional value keeps its fraction, e.g. "12.5" stays
	 * 12.5 instead of failing an integer parse.
	 */
	private double timestamp;
	private int accountContainerCount;
	private int containerObjectCount;
	private String date;
	private String transId;
	private long containerBytesUsed;
	private long contentLength;

	public final static int ACCOUNT = 0;
	public final static int CONTAINER = 1;
	public final static int OBJECT = 2;
	private String syncFolderName;

	private static final String X_CONTAINER_META_SOLVELIA_SYNCFOLDERNAME = "X-Container-Meta-Solvelia-Syncfolder-Name";

	public ResponseMetadata(final Header[] headers) {

		// The array must not be null; an empty array leaves every field at its default.
		for (final Header header : headers) {

			map.put(header.getName(), header.getValue());
		}

		// Account
		if (map.get(X_ACCOUNT_OBJECT_COUNT) != null) {

			// Integer.parseInt rejects values above 2147483647 with NumberFormatException, whereas
			// the byte counts are parsed as long.
			accountObjectCount = Integer.parseInt(map
					.get(X_ACCOUNT_OBJECT_COUNT));
		}

		if (map.get(X_TIMESTAMP) != null) {

			timestamp = Double.parseDouble(map.get(X_TIMESTAMP));
		}

		if (map.get(X_ACCOUNT_BYTES_USED) != null) {

			accountBytesUsed = Long.parseLong(map.get(X_ACCOUNT_BYTES_USED));
		}

		if (map.get(X_ACCOUNT_CONTAINER_COUNT) != null) {

			accountContainerCount = Integer.parseInt(map
					.get(X_ACCOUNT_CONTAINER_COUNT));
		}

		// Container
		if (map.get(X_CONTAINER_OBJECT_COUNT) != null) {

			containerObjectCount = Integer.parseInt(map
					.get(X_CONTAINER_OBJECT_COUNT));
		}

		if (map.get(X_CONTAINER_BYTES_USED) != null) {

			containerBytesUsed = Long.parseLong(map.get(X_CONTAINER_BYTES_USED));
		}

		// Object
		if (map.get(CONTENT_LENGTH) != null) {

			contentLength = Long.parseLong(map.get(CONTENT_LENGTH));
		}

		// SyncFolderName: header arrives as ISO-8859-1, re-decode as UTF-8
		if (map.get(X_CONTAINER_META_SOLVELIA_SYNCFOLDERNAME) != null) {

			// Reverses a Latin-1 reading of UTF-8 bytes: each char becomes one byte, then the
			// bytes are decoded as UTF-8, so the two chars 'Ã' and '©' (bytes 0xC3 0xA9) become
			// 'é'. Byte sequences that are not valid UTF-8 decode to replacement characters.
			syncFolderName = new String(map.get(
					X_CONTAINER_META_SOLVELIA_SYNCFOLDERNAME).getBytes(
					Charset.forName("ISO-8859-1")), Charset.forName("UTF-8"));
		}

		// These string headers are copied as they are and stay null when the response lacks them.
		acceptRanges = map.get(ACCEPT_RANGES);
		contentType = map.get(CONTENT_TYPE);
		transId = map.get(X_TRANS_ID);
		date = map.get(DATE);
		connection = map.get(CONNECTION);
	}

	public String getAcceptRanges() {

		return acceptRanges;
	}

	public long getAccountBytesUsed() {

		return accountBytesUsed;
	}

	public int getAccountContainerCount() {

		return accountContainerCount;
	}

	public int getAccountObjectCount() {

		return accountObjectCount;
	}

	public String getConnection() {

		return connection;
	}

	public long getContainerBytesUsed() {

		return containerBytesUsed;
	}

	public int getContainerObjectCount() {

		return containerObjectCount;
	}

	public long getContentLength() {

		return contentLength;
	}

	public String getContentType() {

		return contentType;
	}

	public String getDate() {

		return date;
	}

	/**
	 * Returns the internal map itself, so changes made by a caller are seen by later calls but do
	 * not update the parsed fields.
	 */
	public Map<String, String> getMap() {

		return map;
	}

	public String getSyncFolderName() {

		return syncFolderName;
	}

	public double getTimestamp() {

		return timestamp;
	}

	public String getTransId() {

		return transId;
	}

	/**
	 * Setters change only the field; the map keeps the header value read in the constructor.
	 */
	public void setAcceptRanges(final String acceptRanges) {

		this.acceptRanges = acceptRanges;
	}

	public void setAccountBytesUsed(final long accountBytesUsed) {

		this.accountBytesUsed = accountBytesUsed;
	}

	public void setAccountContainerCount(final int accountContainerCount) {

		this.accountContainerCount = accountContainerCount;
	}

	public void setAccountObjectCount(final int accountObjectCount) {

		this.accountObjectCount = accountObjectCount;
	}

	public void setConnection(final String connection) {

		this.connection = connection;
	}

	public void setContainerBytesUsed(final long containerBytesUsed) {

		this.containerBytesUsed = containerBytesUsed;
	}

	public void setContainerObjectCount(final int containerObjectCount) {

		this.containerObjectCount = containerObjectCount;
	}

	public void setContentLength(final long contentLength) {

		this.contentLength = contentLength;
	}

	public void setContentType(final String contentType) {

		this.contentType = contentType;
	}

	public void setDate(final String date) {

		this.date = date;
	}

	public void setSyncFolderName(final String syncFolderName) {

		this.syncFolderName = syncFolderName;
	}

	public void setTimestamp(final double timestamp) {

		this.timestamp = timestamp;
	}

	public void setTransId(final String transId) {

		this.transId = transId;
	}
}
