package com.belnolix.api.jabbanizer.core.schema;

/**
 * Enum representing the possible values of an <i>operation</i> status.
 * 
 * @see Operation
 * 
 */
public enum Status {
    PRODUCTION,
    BETA,
    DEPRECATED,
    /**
     * Api filters on this value when generating for PRODUCTION.
     */
    INTERNAL,
    MAINTENANCE
}
