/*
 * Generation styles selectable in the config; parse matches a constant name ignoring case, so
 * "request" gives REQUEST, and it rejects anything else.
 */
package com.belnolix.api.jabbanizer.core.base;

import java.util.Arrays;

public enum GenerationStyle {

    DEFAULT,

    REQUEST;

    public static GenerationStyle parse(String value) {
        for (GenerationStyle style : values()) {
            if (style.name().equalsIgnoreCase(value)) {
                return style;
            }
        }
        throw new IllegalArgumentException("GenerationStyle '" + value + "' is not equal to " + Arrays.toString(values()));
    }
}
