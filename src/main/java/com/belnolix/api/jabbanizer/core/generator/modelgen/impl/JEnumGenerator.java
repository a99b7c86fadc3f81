package com.belnolix.api.jabbanizer.core.generator.modelgen.impl;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.JAtom;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.generator.exception.ClassAlreadyExistsException;
import com.belnolix.api.jabbanizer.core.generator.modelgen.ModelGenerator;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.EnumParseMethod;
import com.belnolix.api.jabbanizer.core.schema.Model;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.sun.a.a_2;
import com.sun.a.ac;
import com.sun.a.aj;
import com.sun.a.ao;
import com.sun.a.ax;
import com.sun.a.l;
import com.sun.a.n;
import com.sun.a.u;
import com.sun.a.y;

/**
 * Generates a Java enum for a schema model. Each constant carries its raw schema value, and
 * getValue exposes that value to Jackson.
 */
public class JEnumGenerator implements ModelGenerator<n> {
    /**
     * EnumParseMethod refers to this field by the literal "value", so renaming it here breaks the
     * generated parse method.
     */
    private static final String VALUE_FIELD_NAME = "value";

    @Inject
    private JBuilder builder;

    @Inject
    private EnumParseMethod enumParseMethod;

    /**
     * STRING and COUNTRY_ENUM values take a different argument form than other types. For any
     * other type the text goes in through JAtom unchanged, so it must already be valid Java source
     * for the field type.
     */
    private void addEnumConstantWithArg(u enumClass, TypeValue propertyType, String value) {
        String valueName = JavaName.getEnumValue(value);
        if (TypeValue.STRING.equals(propertyType) || TypeValue.COUNTRY_ENUM.equals(propertyType)) {
            enumClass.c(valueName).a(y.c(value));
        } else {
            enumClass.c(valueName).a(new JAtom(value));
        }
    }

    private void addEnumConstants(u enumClass, Model model) {
        for (String value : model.getEnumValues()) {
            addEnumConstantWithArg(enumClass, model.getEnumType(), value);
        }
    }

    /**
     * JsonValue on getValue makes Jackson write each constant as its schema value instead of the
     * constant name.
     */
    private void addGetValue(u enumClass, ac valueField) {
        aj valueGetter = enumClass.b(1, valueField.b(), "getValue");
        valueGetter.a(JsonValue.class);
        valueGetter.f().b(y.a().ref(valueField));
    }

    /**
     * Only STRING returns the field directly. Every other type, COUNTRY_ENUM included, goes
     * through String.valueOf.
     */
    private void addToString(u enumClass, TypeValue propertyType, ac valueField) {
        aj m = enumClass.b(1, String.class, "toString");
        m.a(Override.class);
        l block = m.f();
        if (TypeValue.STRING.equals(propertyType)) {
            block.b(y.a().ref(valueField));
        } else {
            block.b(builder.ref(String.class).a("valueOf").a(valueField));
        }
    }

    private ac addValueField(u enumClass, TypeValue propertyType) {
        ac valueField = enumClass.a(12, builder.ref(propertyType).m(), VALUE_FIELD_NAME);
        aj constructor = enumClass.a(0);
        ax value = constructor.a(valueField.b(), valueField.a());
        constructor.f().a(y.a().ref(valueField), value);
        return valueField;
    }

    /**
     * The constants come first and parse comes last, because parse reads the field created in
     * between.
     */
    private void generate(u enumClass, Model model) {
        addEnumConstants(enumClass, model);
        ac valueField = addValueField(enumClass, model.getEnumType());
        addGetValue(enumClass, valueField);
        addToString(enumClass, model.getEnumType(), valueField);
        enumParseMethod.generate(enumClass);
    }

    @Override
    public n generate(Resource resource, Model model) throws ClassAlreadyExistsException {
        ao models = builder.addPackage(resource, model);
        u enumClass = builder.addClass(models, a_2.e, model.getId());
        builder.addJavadoc(enumClass, model.getDescription());
        generate(enumClass, model);
        return enumClass;
    }
}
