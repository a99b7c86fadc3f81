/*
 * Contract for reading JSON into a given type and writing objects back.
 */
package com.belnolix.api.jabbanizer.parser;

import java.lang.reflect.Type;

public interface Parser {

	public <T> T readValue(String src, Type valueType);

	public String writeValue(Object object);

}
