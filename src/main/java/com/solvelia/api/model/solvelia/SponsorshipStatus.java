/*
 * Maps the four sponsorship states canceled, created, done and validated between their lowercase
 * wire strings and constants, using parse for reading and getValue for writing.
 */
package com.solvelia.api.model.solvelia;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum SponsorshipStatus {
    CANCELED("canceled"), //
    CREATED("created"), //
    DONE("done"), //
    VALIDATED("validated"), //
    ;

    private final String value;

    private SponsorshipStatus(String value) {
        this.value = value;
    }

    @JsonCreator
    public static SponsorshipStatus parse(String s) {
        for (SponsorshipStatus e : values()) {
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
