/*
 * Maps the type names used in the schema to the Java classes used for them, parses names
 * case-insensitively and detects password fields.
 */
package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.math.BigDecimal;
import java.util.Date;
import java.util.regex.Pattern;

public enum TypeValue {
    STRING("string", String.class),
    TEXT("text", String.class),
    PASSWORD("password", String.class),

    BOOLEAN("boolean", Boolean.class),

    DATE_TIME("dateTime", Date.class),
    DATE("date", Date.class),
    /**
     * TIME maps to String, unlike DATE and DATE_TIME, which map to Date.
     */
    TIME("time", String.class),

    INT("int", Integer.class),
    INTEGER("integer", Integer.class),
    LONG("long", Long.class),
    DOUBLE("double", Double.class),
    FLOAT("float", Float.class),
    DECIMAL("decimal", BigDecimal.class),

    IP("ip", String.class),
    IP_V4("ipv4", String.class),
    IP_V6("ipv6", String.class),
    IP_INTERFACE("ipInterface", String.class),
    IP_BLOCK("ipBlock", String.class),
    IP_V4_BLOCK("ipv4Block", String.class),
    IP_V6_BLOCK("ipv6Block", String.class),
    MAC_ADDRESS("macAddress", String.class),
    PHONE_NUMBER("phoneNumber", String.class),

    COUNTRY_ENUM("coreTypes.CountryEnum", String.class),;

    /**
     * True when the name or the type equals "password" ignoring case; matches() needs the whole
     * string, so isPassword("PASSWORD", null) is true but "newPassword" is not.
     */
    public static boolean isPassword(String name, String type) {
        return (name != null && PASSWORD_PATTERN.matcher(name).matches()) || (type != null && PASSWORD_PATTERN.matcher(type).matches());
    }

    private static final Pattern PASSWORD_PATTERN = Pattern.compile("password", Pattern.CASE_INSENSITIVE);

    @JsonCreator
    public static TypeValue parse(String value) {
        for (TypeValue type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException(value + " is not recognized type");
    }

    private String value;

    private Class<?> clazz;

    private TypeValue(String value, Class<?> clazz) {
        this.value = value;
        this.clazz = clazz;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getValue() {
        return value;
    }

    /**
     * Returns the schema name rather than the constant name, so DATE_TIME prints dateTime.
     */
    @Override
    public String toString() {
        return value;
    }
}
