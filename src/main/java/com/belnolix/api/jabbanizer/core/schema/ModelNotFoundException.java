/*
 * Unchecked error for a model name that is absent from a resource, rethrown up the chain to add
 * where the lookup failed.
 */
package com.belnolix.api.jabbanizer.core.schema;

import com.belnolix.api.jabbanizer.core.generator.entity.Method;

/**
 * This exception will be thrown when unable to retrieve a model in the resource list
 * 
 */
@SuppressWarnings("serial")
public class ModelNotFoundException extends IllegalArgumentException {

    /**
     * Full name of the model in which the missing reference was found, or null while no model
     * context is known.
     */
    private final String sourceModel;

    public ModelNotFoundException(ModelNotFoundException exeption, Method method) {
        // Api and method context is appended only when no model was recorded, so "The model a.B is
        // not present in r for model c.D" passes through unchanged.
        super(exeption.sourceModel != null ? exeption.getMessage() : exeption.getMessage() + " for api " + method.getPath());
        this.sourceModel = exeption.sourceModel;
    }

    public ModelNotFoundException(ModelNotFoundException exeption, Api api) {
        super(exeption.sourceModel != null ? exeption.getMessage() : exeption.getMessage() + " for api " + api.getPath());
        this.sourceModel = exeption.sourceModel;
    }

    public ModelNotFoundException(ModelNotFoundException exeption, Model model) {
        super(exeption.getMessage() + " for model " + model.getFullName());
        this.sourceModel = model.getFullName();
    }

    public ModelNotFoundException(String key, String resource) {
        super("The model " + key + " is not present in " + resource);
        this.sourceModel = null;
    }


}
