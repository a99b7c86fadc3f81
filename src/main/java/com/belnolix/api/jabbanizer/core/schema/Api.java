package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.belnolix.api.jabbanizer.core.base.GenerationApiStatus;

import java.util.Collections;
import java.util.List;

/**
 * API mainly defines path and a list of operations related to this path. <br>
 * In short an API is all the methods you can access to a special resource <br>
 * In ovhQuartzApi.json, an <i>Api</i> is identified with
 * his path /forfait/{serviceName}/orderableUpgradeModemList list of {@link Operation}
 * 
 */
public class Api {

    /**
     * Defaults to empty, so an api without "operations" in the JSON still yields a list.
     */
    @JsonProperty
    private List<Operation> operations = Collections.emptyList();

    private List<Operation> operationsPublic;

    private String path;

    /**
     * Computed once on the first call and cached, so later changes to operations are not
     * reflected. It is built from operations using the INTERNAL status filter.
     */
    private List<Operation> getOperationsPublic() {
        if (operationsPublic == null) {
            operationsPublic = FluentIterable.from(operations).filter(Predicates.not(Operation.filterByStatus(Status.INTERNAL))).toList();
        }
        return operationsPublic;
    }

    /**
     * Operations related to this api
     * 
     * @param generationStatus
     *            Allow to ignore or not internal api
     * 
     */
    public List<Operation> getOperations(GenerationApiStatus generationStatus) {
        // Only PRODUCTION uses the filtered list. Any other status, including null, returns every
        // operation.
        return GenerationApiStatus.PRODUCTION == generationStatus ? getOperationsPublic() : operations;
    }

    /**
     * path /forfait/{serviceName}/orderableUpgradeModemList
     * 
     */
    public String getPath() {
        return path;
    }
}
