package com.belnolix.api.jabbanizer.parser;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * An "indirection" class used to get a full generic type from the type
 * argument of an anonymous subclass.
 *
 * @param <T>
 *            The type being captured.
 */
public abstract class TypeReference<T> {

	private final Type t;

	protected TypeReference() {
		// A subclass without a type argument has a plain Class superclass, which holds no type to
		// capture, so construction fails.
		Type superClass = getClass().getGenericSuperclass();
		if (superClass instanceof Class<?>) { // sanity check
			throw new RuntimeException("Internal error: TypeReference constructed without actual type information");
		}
		// For new TypeReference<List<String>>() {}, t is List<String> with its argument kept.
		t = ((ParameterizedType) superClass).getActualTypeArguments()[0];

	}

	public Type getType() {
		return t;
	}

}
