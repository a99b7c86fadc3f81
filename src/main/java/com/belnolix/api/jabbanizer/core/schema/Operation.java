package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.belnolix.api.jabbanizer.http.HttpMethod;

import java.util.Collections;
import java.util.List;

/**
 * An operation correspond to a method with a http method, a response type and
 * list of parameters
 * 
 */
public class Operation {

    private String description;

    private HttpMethod httpMethod;

    /**
     * Defaults to empty when "parameters" is absent.
     */
    private List<Parameter> parameters = Collections.emptyList();

    private String responseType;

    /**
     * Defaults to an empty ApiStatus, so getStatus is non-null when "apiStatus" is absent; its
     * value is then null.
     */
    @JsonProperty("apiStatus")
    private ApiStatus status = new ApiStatus();

    protected static Predicate<Operation> filterByStatus(final Status status) {
        return new Predicate<Operation>() {
            @Override
            public boolean apply(Operation operation) {
                // Identity comparison is valid for enum constants. A null value never matches a
                // non-null status.
                return status == operation.getStatus().getValue();
            }
        };
    }

    public String getDescription() {
        return description;
    }

    /**
     * Http Method enum to use in an implementation
     * 
     */
    public HttpMethod getHttpMethod() {
        return Preconditions.checkNotNull(httpMethod, "HttpMethod is required for %s", this);
    }

    /**
     * Parameters can be body's parameter or path's parameter.
     * 
     */
    public List<Parameter> getParameters() {
        return parameters;
    }

    public String getResponseType() {
        return responseType;
    }

    public ApiStatus getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // parameters is included, so each Parameter's own toString appears in the output.
        return MoreObjects.toStringHelper(this).add("httpMethod", httpMethod).add("responseType", responseType).add("parameters", parameters).toString();
    }
}
