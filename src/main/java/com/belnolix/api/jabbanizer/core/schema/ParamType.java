package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Possible value of the {@link Parameter}, can concern only the client side
 * implementation
 * 
 */
public enum ParamType {
    /**
     * Body of the request of the api, contains others parameters
     */
    BODY,

    /**
     * Allow to replace the param to load in URI, a certain part, like the
     * serviceName in the following uri /forfait/{serviceName}/orderableUpgradeModemList
     */
    PATH,

    /**
     * Parameters are sets in a list like following query-part : uri?param=aa&param2=bb
     */
    QUERY;

    /**
     * Case-insensitive: "body", "Body" and "BODY" all give BODY. Null or unknown text throws
     * IllegalArgumentException, which fails deserialization.
     */
    @JsonCreator
    public static ParamType parse(String value) {
        for (ParamType type : values()) {
            if (type.name().equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value + " is not recognized ParamType");
    }
}
