package com.belnolix.api.jabbanizer.core.generator.modelgen;

/**
 * Creates specific {@code ModelGenerator}s.
 */
public interface GeneratorFactory<T> {

	/**
	 * Gets the enum model generator.
	 * @return the enum model generator
	 */
	ModelGenerator<T> getEnumGenerator();

	/**
	 * Gets the object model generator.
	 * @return the object model generator
	 */
	ModelGenerator<T> getObjectGenerator();
}
