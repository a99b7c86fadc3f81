/*
 * Lists the allowed ttl values as long numbers, each constant named after its number with a
 * leading underscore, since Java identifiers cannot start with a digit. Jackson writes the value
 * through getValue as a number.
 */
package com.solvelia.api.model.solvelia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum PublicationTtlEnum {
    _1(1), //
    _10(10), //
    _15(15), //
    _20(20), //
    _25(25), //
    _30(30), //
    _5(5), //
    ;

    private final long value;

    private PublicationTtlEnum(long value) {
        this.value = value;
    }

    @JsonCreator
    public static PublicationTtlEnum parse(String s) {
        for (PublicationTtlEnum e : values()) {
            if (String.valueOf(e.value).equalsIgnoreCase(s)) {
                return e;
            }
        }

        throw new IllegalArgumentException(s + " is not a valid value");
    }

    @JsonValue
    public long getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
