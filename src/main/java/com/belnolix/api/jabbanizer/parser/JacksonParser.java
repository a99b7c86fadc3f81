/*
 * Converts JSON text to typed Java objects and back through one shared Jackson ObjectMapper, set
 * up once in a static block before first use; any IOException in either direction is rethrown as
 * ParseException.
 */
package com.belnolix.api.jabbanizer.parser;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.belnolix.api.jabbanizer.exception.ParseException;

import java.io.IOException;
import java.lang.reflect.Type;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JacksonParser implements Parser {
	private static final Logger LOGGER = LoggerFactory.getLogger(JacksonParser.class);
	private static final ObjectMapper MAPPER = new ObjectMapper();

	static {
		// Unknown JSON fields are skipped and, below, unrecognised enum names read as null, so
		// extra server values do not fail a read.
		MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
		MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
		MAPPER.enable(DeserializationFeature.READ_UNKNOWN_ENUM_VALUES_AS_NULL);

		// Null properties are left out of written JSON.
		MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
	}

	@Override
	public <T> T readValue(String src, Type resultType) {
		try {
			LOGGER.trace("Jabbanizer - readValue"+ src);
			// A JavaType built from the reflective Type keeps generic type arguments for the read.
			JavaType type = MAPPER.constructType(resultType);
			LOGGER.trace("Jabbanizer - readValue - javaType" + type.getClass());
			return MAPPER.readValue(src, type);
		} catch (IOException e) {
			throw new ParseException("There was an error in the server response", e);
		}
	}

	@Override
	public String writeValue(Object object) {
		try {
			return MAPPER.writeValueAsString(object);
		} catch (IOException e) {
			throw new ParseException("Error sending data to server.", e);
		}
	}

}
