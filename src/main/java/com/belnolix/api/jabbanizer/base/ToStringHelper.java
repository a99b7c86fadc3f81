package com.belnolix.api.jabbanizer.base;

/**
 * Builds texts of the form name{key=value, key=value}; password values are masked.
 */
public class ToStringHelper {

	private static final String MASK = "********";

	private final String name;
	private final StringBuilder values = new StringBuilder();

	ToStringHelper(String name) {
		this.name = name;
	}

	public ToStringHelper add(String key, Object value) {
		return append(key, String.valueOf(value));
	}

	/**
	 * Adds the key with its value masked.
	 */
	public ToStringHelper addPassword(String key, Object value) {
		return append(key, MASK);
	}

	private ToStringHelper append(String key, String value) {
		if (values.length() > 0) {
			values.append(", ");
		}
		values.append(key).append('=').append(value);
		return this;
	}

	@Override
	public String toString() {
		return name + '{' + values + '}';
	}

}
