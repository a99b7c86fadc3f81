/*
 * Returns the first Parser registered through Java's ServiceLoader.
 */
package com.belnolix.api.jabbanizer.parser;

import java.util.ServiceLoader;

import java.util.Iterator;

public abstract class ParserFactory {

	private static ServiceLoader<Parser> loader = ServiceLoader.load(Parser.class);

	/**
	 * Get the first available Parser.
	 *
	 * @return A Parser.
	 */
	public static Parser get() {
		Iterator<Parser> it = loader.iterator();
		if (!it.hasNext()) {
			// Thrown when no Parser provider is registered.
			throw new IllegalStateException("Parser not found");
		}
		return it.next();
	}

}
