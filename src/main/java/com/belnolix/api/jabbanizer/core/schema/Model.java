package com.belnolix.api.jabbanizer.core.schema;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Predicate;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A model correspond related to jackson concept, a POJO to parse the JSON from
 * the server <br>
 * It contains a list of property (field name) and his type.
 * In ovhQuartzApi.json, a <i>model</i> is identified, for example, with his key
 * : iam-accessOrderablePeriod
 * 
 */
public class Model {

    private String description;

    private TypeValue enumType;

    @JsonProperty("enum")
    private List<String> enumValues;

    private String fullName;

    private String id;

    private String namespace;

    public static Predicate<Model> filterByFullName(final String fullName) {
        return new Predicate<Model>() {
            @Override
            public boolean apply(Model model) {
                // Exact, case-sensitive match on the derived full name.
                return model.getFullName().equals(fullName);
            }
        };
    }

    /**
     * Empty defaults cover models whose JSON omits these keys.
     */
    private List<String> generics = Collections.emptyList();

    private Map<String, Property> properties = Collections.emptyMap();

    public String getDescription() {
        return description;
    }

    public TypeValue getEnumType() {
        return enumType;
    }

    /**
     * List contains enum everything from the server <br>
     * {DELETE, GET, POST, PUT}
     * 
     */
    public List<String> getEnumValues() {
        return enumValues;
    }

    public String getFullName() {
        if (fullName == null) {
            // Derived once and cached. Namespace "iam" with id "accessOrderablePeriod" gives
            // "iam.accessOrderablePeriod"; without a namespace the full name is just the id.
            fullName = namespace != null ? namespace + "." + id : id;
        }
        return fullName;
    }

    public List<String> getGenerics() {
        return generics;
    }

    public String getId() {
        return id;
    }

    public String getNamespace() {
        return namespace;
    }

    /**
     * List contains couple (Key,Value) the name of the property as key, and his
     * related {@link Property}
     * 
     */
    public Map<String, Property> getProperties() {
        return properties;
    }

    /**
     * True only when the JSON has an "enum" key. An empty array still counts as an enum.
     */
    public boolean isEnum() {
        return enumValues != null;
    }

    public boolean isGenerics() {
        return generics != null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("namespace", namespace).toString();
    }
}
