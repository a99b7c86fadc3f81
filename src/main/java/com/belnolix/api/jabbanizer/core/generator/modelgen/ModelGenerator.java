package com.belnolix.api.jabbanizer.core.generator.modelgen;

import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.Resource;

/**
 * An object that generates Java representations of OVH models.
 */
public interface ModelGenerator<T> {

	/**
	 * Generates the Java representations of this kind of model.
	 * @param resource the current processed resource
	 * @param model the model to generate
	 * @return the new Java class to use.
	 */
	T generate(Resource resource, Model model) throws ClassAlreadyExistsException;
}
