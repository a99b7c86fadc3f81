/*
 * Mutable, serializable record of one log entry: an int level, a tag, a long time, a message, an
 * optional Throwable and optional string extras. The level is turned into a text code by
 * LogHelper.print.
 */
package com.belnolix.android.androlog;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class LogEntry implements Serializable {

	/**
	 * Fixed so that entries already written to disk keep deserializing after this class is
	 * recompiled.
	 */
	private static final long serialVersionUID = 1444383609397239852L;

	private int level;
	private String tag;
	private long time;
	private String message;
	private Throwable exception;

	/**
	 * Stays null until the first putExtra call with a non-null key.
	 */
	private HashMap<String, String> extras;

	public Throwable getException() {
		return exception;
	}

	public String getExtra(final String key) {

		// Returns null when no extra was ever stored.
		if (extras == null || key == null) {
			return null;
		}

		return extras.get(key);
	}

	/**
	 * May be null, and returns the live map rather than a copy.
	 */
	public Map<String, String> getExtras() {
		return extras;
	}

	public int getLevel() {
		return level;
	}

	public String getLevelAsStringCode() {
		return LogHelper.print(level);
	}

	public String getMessage() {
		return message;
	}

	public String getTag() {
		return tag;
	}

	public long getTime() {
		return time;
	}

	public void putExtra(final String key, final String value) {

		// A null key is ignored, so no entry is stored under a null key.
		if (key == null) {
			return;
		}

		if (extras == null) {
			extras = new HashMap<String, String>();
		}

		extras.put(key, value);
	}

	public void setException(final Throwable exception) {
		this.exception = exception;
	}

	public void setLevel(final int level) {
		this.level = level;
	}

	public void setMessage(final String message) {
		this.message = message;
	}

	public void setTag(final String tag) {
		this.tag = tag;
	}

	public void setTime(final long time) {
		this.time = time;
	}

}
