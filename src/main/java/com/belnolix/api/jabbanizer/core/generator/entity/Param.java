package com.belnolix.api.jabbanizer.core.generator.entity;

import com.google.common.base.Function;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;
import com.google.common.base.Strings;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.schema.ParamType;
import com.belnolix.api.jabbanizer.core.schema.Parameter;
import com.belnolix.api.jabbanizer.core.schema.Resource;

/**
 * Represents the Java method parameter. It corresponds to one of the following API elements :
 * <ul>
 * <li>Path params</li>
 * <li>Query params</li>
 * <li>Body params</li>
 * </ul>
 */
public class Param {

    /**
     * Java name of the parameter; name holds the schema name, which may be null.
     */
    private String fieldName;

    private boolean isRequired;

    private String javadoc;
    private String name;
    /** The corresponding HTTP ParamType. */
    private ParamType paramType;

    /** The type. */
    private Type type;

    /**
     * Constructs a new java param from a {@link Parameter}.
     * @param parameter the parameter
     */
    public Param(Resource resource, Parameter parameter) {
        type = new Type(parameter);

        name = parameter.getName();
        // A parameter with no name takes its field name from the id of the model named by its
        // type, so that model must exist in the resource.
        fieldName = JavaName.getFieldName((name != null) ? name : resource.getModel(type.getName()).getId());

        paramType = parameter.getParamType();
        isRequired = parameter.isRequired();
        // The javadoc uses the field name at this point; the three-argument constructor replaces
        // fieldName afterwards and rebuilds it.
        javadoc = buildDocParam(fieldName, parameter.getDescription(), parameter.isRequired());
    }

    /**
     * Build a new java param from a {@link Parameter} whith a given name.
     * @param parameter the parameter
     * @param name the field name
     */
    public Param(Resource resource, Parameter parameter, String name) {
        this(resource, parameter);
        // The model lookup above still runs first when the parameter has no name.
        fieldName = JavaName.getFieldName(name);
        javadoc = buildDocParam(fieldName, parameter.getDescription(), parameter.isRequired());
    }

    private static String buildDocParam(String fieldName, String description, boolean isRequired) {
        StringBuilder sb = new StringBuilder("@param ").append(fieldName);
        if (isRequired) {
            sb.append(" required");
        }
        if (!Strings.isNullOrEmpty(description)) {
            sb.append(" ").append(description);
        }
        return sb.toString();
    }

    /**
     * Matches Params whose isRequired equals the given flag.
     */
    public static Predicate<Param> filterByRequired(final boolean isRequired) {
        return new Predicate<Param>() {
            @Override
            public boolean apply(Param input) {
                return isRequired == input.isRequired();
            }
        };
    }

    /**
     * Each application creates a new Param against the captured resource.
     */
    public static Function<Parameter, Param> transform(final Resource resource) {
        return new Function<Parameter, Param>() {
            @Override
            public Param apply(Parameter input) {
                return new Param(resource, input);
            }
        };
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getJavadoc() {
        return javadoc;
    }

    public String getName() {
        return name;
    }

    public ParamType getParamType() {
        return paramType;
    }

    public Type getType() {
        return type;
    }

    public boolean isRequired() {
        return isRequired;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", name).add("type", type).add("paramType", paramType).toString();
    }
}
