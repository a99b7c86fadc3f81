/*
 * Holds one model property's type and description plus nullability and read-only flags, both false
 * unless set.
 */
package com.belnolix.api.jabbanizer.core.schema;

import com.google.common.base.MoreObjects;

public class Property {

    private String description;

    private String type;

    private boolean canBeNull;

    private boolean readOnly;

    public String getDescription() {
        return description;
    }

    public String getType() {
        return type;
    }

    public boolean isCanBeNull() {
        return canBeNull;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        // Prints only the type, for example Property{long} for type long.
        return MoreObjects.toStringHelper(this).addValue(type).toString();
    }
}
