/*
 * Maps the publication kinds dir and file between their wire strings and constants, with parse for
 * reading and getValue for writing.
 */
package com.solvelia.api.model.solvelia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum PublicationTypeEnum {
    DIR("dir"), //
    FILE("file"), //
    ;

    private final String value;

    private PublicationTypeEnum(String value) {
        this.value = value;
    }

    @JsonCreator
    public static PublicationTypeEnum parse(String s) {
        for (PublicationTypeEnum e : values()) {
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
