package com.belnolix.api.jabbanizer;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Base of the models. Setters record each value with _addValue, so a model sent as a request body
 * is flattened to the values that were set, in the order they were set.
 */
public abstract class AbstractModel {

	private final Map<String, Object> values = new LinkedHashMap<String, Object>();

	public AbstractModel() {
	}

	protected void _addValue(String name, Object value) {
		values.put(name, value);
	}

	public Map<String, Object> _getValues() {
		return values;
	}

}
