package com.belnolix.api.jabbanizer.core.generator.modelgen;

import com.google.common.base.Preconditions;
import com.belnolix.api.jabbanizer.core.generator.ResourceGenerator;
import com.belnolix.api.jabbanizer.core.generator.builder.Builder;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;

/**
 * An object that indicates model generation.
 */
public abstract class GeneratedModel<T> implements ResourceGenerator {
	
	private final Builder<T> builder;

	/**
	 * Constructs a new model generator.
	 */
	protected GeneratedModel(Builder<T> builder) {
		this.builder = builder;
	}

	/**
	 * Finds the generator associated with this model.
	 * @param model the model that indicates if it is an object or enumeration
	 * 
	 * @return the enum or object generator.
	 */
	private ModelGenerator<T> findGenerator(Model model) {
        GeneratorFactory<T> factory = getGeneratorFactory();
        // Enum models use the enum generator; every other model uses the object generator.
        return model.isEnum() ? factory.getEnumGenerator() : factory.getObjectGenerator();
    }

	/**
	 * @param resource
	 * @param model
	 * @return the new Java class to use.
	 */
	private T generate(Resource resource, Model model) {
        try {
            return findGenerator(model).generate(resource, model);
        }
        catch (ClassAlreadyExistsException e) {
            // Unchecked cast: generators must put a T in the exception. Repeated generation then
            // returns the existing class instead of failing.
            return (T) e.getExistingClass();
        }
    }

	@Override
	public void execute(Resource resource) {
		// Generate all the models
		for (Model model : resource.getModels().values()) {
			// Null model entries are skipped; results are discarded.
			if (model != null) {
				generate(resource, model);
			}
		}

	}

	/**
	 * Gets the generator factory.
	 * @return the generator factory
	 */
	protected abstract GeneratorFactory<T> getGeneratorFactory();

	/**
	 * Gets the generated type.
	 * @param resource the current processed resource
	 * @param typeName the corresponding type
	 * @return the corresponding generated type
	 */
	protected T getOrCreateType(Resource resource, String typeName) {
	    try {
	        Preconditions.checkNotNull(typeName, "a type is required");
	        // Names the builder can reference directly are returned without generating anything.
	        return builder.ref(TypeValue.parse(typeName));
	    } catch (IllegalArgumentException e) {
	        // An IllegalArgumentException from parsing or referencing falls back to generating the
	        // model of that name from the resource.
	        return generate(resource, resource.getModel(typeName));
	    }
	}
}
