package com.belnolix.api.jabbanizer.core.generator.exception;

/**
 * An exception indicating that the class you tried to generate is already present and, therefore, the generation did
 * not occur.
 */
public class ClassAlreadyExistsException extends Exception {

	/**
	 * The existing class that was not generated again.
	 */
	private final Object existingClass;

	/**
	 * Constructs a new exception with the specified class.
	 * @param existingClass the existing class
	 */
	public ClassAlreadyExistsException(Object existingClass) {
		super("Error class already exists");
		// Carries the already generated class so callers can reuse it; GeneratedModel returns it
		// as the generation result.
		this.existingClass = existingClass;
	}

	/**
	 * Gets the existing class.
	 * @return the existing class
	 */
	public Object getExistingClass() {
		return existingClass;
	}
}
