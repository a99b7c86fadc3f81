package com.belnolix.api.jabbanizer.core.generator.entity;

import com.google.common.base.MoreObjects;
import com.belnolix.api.jabbanizer.core.schema.Operation;
import com.belnolix.api.jabbanizer.core.schema.Parameter;
import com.belnolix.api.jabbanizer.core.schema.Property;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a type that will be used in java.
 */
public class Type {
    /**
     * Base name, one optional generic in angle brackets, optional trailing "[]". "a.B<string>[]"
     * gives name "a.B", generic "string", array. Nested generics such as "A<B<C>>" do not match.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("^([^<\\[]+)(?:<([^>]+)>)?(\\[\\])?$");
    private static final String VOID = "void";
    /**
     * Null unless built from a Property.
     */
    private Boolean canBeNull;

    private Type genericType;
    private Boolean isReadOnly;

    /** The name of this type. */
    private final String name;

    /** Is it an array. */
    private final boolean isArray;

    /** Is it a void. */
    private final boolean isVoid;

    /**
     * Constructs a new Java type from the response type of an operation.
     * @param operation the operation
     */
    public Type(Operation operation) {
        this(operation.getResponseType());
    }

    /**
     * Constructs a new Java type from a parameter.
     * @param parameter the parameter
     */
    public Type(Parameter parameter) {
        this(parameter.getType());
    }

    public Type(Property property) {
        this(property.getType());

        canBeNull = property.isCanBeNull();
        isReadOnly = property.isReadOnly();
    }

    private Type(String name) {
        // A null name is parsed as "void", so a missing response type yields a void type.
        Matcher matcher = NAME_PATTERN.matcher((name != null) ? name : VOID);
        if (!matcher.find()) {
            // Any name the pattern rejects fails construction.
            throw new IllegalArgumentException(name + " is not unrecognized");
        }
        this.name = matcher.group(1);
        // Case-insensitive, so "Void" is void too.
        isVoid = VOID.equalsIgnoreCase(this.name);
        isArray = (matcher.group(3) != null);
        String generic = matcher.group(2);
        if (generic != null) {
            // Parsed recursively, so a generic may itself be an array, e.g. "A<string[]>".
            genericType = new Type(generic);
        }
    }

    public Boolean getCanBeNull() {
        return canBeNull;
    }

    public Type getGenericType() {
        return genericType;
    }

    /**
     * Gets the name of this type. Can be wrapper type, primitive type or Object type.
     * @return the name
     */
    public String getName() {
        return name;
    }

    public Boolean getReadOnly() {
        return isReadOnly;
    }

    /**
     * Is this type an array.
     * @return {@code true} if this is an array
     */
    public boolean isArray() {
        return isArray;
    }

    /**
     * Is this type a void.
     * @return {@code true} if this is a void
     */
    public boolean isVoid() {
        return isVoid;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("isVoid", isVoid).add("isArray", isArray).toString();
    }
}
