/*
 * Maps the single publication mode ro between its wire string and the RO constant: Jackson calls
 * parse when reading and getValue when writing.
 */
package com.solvelia.api.model.solvelia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum PublicationModeEnum {
    RO("ro"), //
    ;

    private final String value;

    private PublicationModeEnum(String value) {
        this.value = value;
    }

    @JsonCreator
    public static PublicationModeEnum parse(String s) {
        for (PublicationModeEnum e : values()) {
            if (String.valueOf(e.value).equalsIgnoreCase(s)) {
                return e;
            }
        }

        throw new IllegalArgumentException(s + " is not a valid value");
    }

    @JsonValue
    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}
