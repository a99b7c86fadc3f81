/*
 * Statuses a generation run can target; parse matches a name ignoring case and otherwise throws
 * IllegalArgumentException listing the accepted values.
 */
package com.belnolix.api.jabbanizer.core.base;

import java.util.Arrays;

public enum GenerationApiStatus {
    INTERNAL,

    PRODUCTION;

    public static GenerationApiStatus parse(String value) {
        for (GenerationApiStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        throw new IllegalArgumentException("ApiStatus '" + value + "' is not equal to " + Arrays.toString(values()));
    }
}
