/*
 * Status of an operation, made of a value plus a description and a replacement; Api compares the
 * value to drop INTERNAL operations.
 */
package com.belnolix.api.jabbanizer.core.schema;

public class ApiStatus {
    
    private String description;
    
    private String replacement;
    
    private Status value;

    public String getDescription() {
        return description;
    }
    
    public String getReplacement() {
        return replacement;
    }

    public Status getValue() {
        return value;
    }
}
