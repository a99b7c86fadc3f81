package com.belnolix.api.jabbanizer.core.generator.entity;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Multimaps;
import com.belnolix.api.jabbanizer.core.schema.ApiStatus;
import com.belnolix.api.jabbanizer.core.schema.Operation;
import com.belnolix.api.jabbanizer.core.schema.ParamType;
import com.belnolix.api.jabbanizer.core.schema.Parameter;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.http.HttpMethod;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

/**
 * Represents a Java method to add to the API. Every method is a call to the API with a specific path/verb.
 */
public class Method {

    /**
     * The description of the method (used to generate javadoc).
     */
    private String description;

    /** The HTTP method. */
    private HttpMethod httpMethod;

    /** The name of this method. */
    private String name;

    /** The map of params for this method. */
    private Map<ParamType, Collection<Param>> parameters;

    /**
     * The API path, shared by every Method built from the same Api.
     */
    private String path;

    /** This method return value. */
    private Type responseType;

    /**
     * Copied from the operation.
     */
    private ApiStatus status;

    /**
     * Constructs a new Java method from an operation.
     */
    public Method(String path, Resource resource, Operation operation) {
        this.path = path;
        this.description = operation.getDescription();
        this.httpMethod = operation.getHttpMethod();
        this.status = operation.getStatus();
        responseType = new Type(operation);
        // The response type must be set first because the name depends on it.
        name = getMethodName(httpMethod, responseType);
        // Keyed by ParamType; each operation parameter becomes a Param built against this
        // resource.
        parameters = Multimaps.transformValues(
                Multimaps.index(operation.getParameters(), Parameter.transformByType()),
                Param.transform(resource)).asMap();
    }

    /**
     * A GET returning an array is named "query"; any other verb is its lower-cased name, e.g. POST
     * gives "post".
     */
    private String getMethodName(HttpMethod httpMethod, Type responseType) {
        String name;

        if (isQuery(httpMethod, responseType)) {
            name = "query";
        } else {
            String methodName = httpMethod.name();
            name = methodName.toLowerCase();
        }

        return name;
    }

    private boolean isQuery(HttpMethod httpMethod, Type responseType) {
        return httpMethod.equals(HttpMethod.GET) && responseType.isArray();
    }

    public String getDescription() {
        return description;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public String getName() {
        return name;
    }

    /**
     * Gets all the parameters for this method.
     * @param paramType the type of parameter to return
     * @return the params
     */
    public Collection<Param> getParameters(ParamType paramType) {
        Collection<Param> returnedParameters = parameters.get(paramType);
        // An absent ParamType yields an empty list rather than null, so callers can iterate any
        // type.
        return returnedParameters == null ? Collections.<Param>emptyList() : returnedParameters;
    }

    public String getPath() {
        return path;
    }

    public Type getResponseType() {
        return responseType;
    }

    public ApiStatus getStatus() {
        return status;
    }

    /**
     * Set the name of this method.
     * @param name the name of this method
     */
    public void setName(String name) {
        // Replaces the name derived in the constructor.
        this.name = name;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("path", path).add("name", name).add("responseType", responseType).toString();
    }
}
