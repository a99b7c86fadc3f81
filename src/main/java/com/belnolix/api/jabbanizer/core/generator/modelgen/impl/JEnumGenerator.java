/*
 * Turns a schema model describing an enumeration into a generated Java enum in the resource's
 * package. Each enum value becomes a constant whose constructor argument is the raw value, stored
 * in a single value field. getValue exposes that field to Jackson serialization, toString renders
 * it as text, and a static parse method from EnumParseMethod maps text back to a constant for
 * deserialization. The public generate creates the class and its Javadoc, then the private
 * generate fills it in a fixed order, and ClassAlreadyExistsException passes straight through to
 * the caller.
 */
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
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JPackage;
import com.sun.codemodel.JVar;

public class JEnumGenerator implements ModelGenerator<JClass> {
    /**
     * Generated code depends on this exact name: EnumParseMethod reads item.ref("value") when it
     * builds parse, so renaming the constant without changing that reference leaves the generated
     * parse pointing at a missing field.
     */
    private static final String VALUE_FIELD_NAME = "value";

    @Inject
    private JBuilder builder;

    @Inject
    private EnumParseMethod enumParseMethod;

    private void addEnumConstantWithArg(JDefinedClass enumClass, TypeValue propertyType, String value) {
        String valueName = JavaName.getEnumValue(value);
        // String and country-enum values become quoted string literals; any other enum type passes
        // the raw value text in a JAtom instead of JExpr.lit, so a numeric value such as 3 is not
        // emitted as the string "3".
        if (TypeValue.STRING.equals(propertyType) || TypeValue.COUNTRY_ENUM.equals(propertyType)) {
            enumClass.enumConstant(valueName).arg(JExpr.lit(value));
        } else {
            enumClass.enumConstant(valueName).arg(new JAtom(value));
        }
    }

    private void addEnumConstants(JDefinedClass enumClass, Model model) {
        // Constants are declared in the order getEnumValues returns them, which is also the order
        // the generated values() and therefore parse search them.
        for (String value : model.getEnumValues()) {
            addEnumConstantWithArg(enumClass, model.getEnumType(), value);
        }
    }

    private void addGetValue(JDefinedClass enumClass, JFieldVar valueField) {
        JMethod valueGetter = enumClass.method(1, valueField.type(), "getValue");
        // @JsonValue makes Jackson write a constant as this value, the counterpart of the
        // @JsonCreator parse added by EnumParseMethod.
        valueGetter.annotate(JsonValue.class);
        valueGetter.body()._return(JExpr._this().ref(valueField));
    }

    private void addToString(JDefinedClass enumClass, TypeValue propertyType, JFieldVar valueField) {
        JMethod m = enumClass.method(1, String.class, "toString");
        m.annotate(Override.class);
        JBlock block = m.body();
        // Only STRING returns the field directly; every other type, country enum included, goes
        // through String.valueOf so the override still returns a String.
        if (TypeValue.STRING.equals(propertyType)) {
            block._return(JExpr._this().ref(valueField));
        } else {
            block._return(builder.ref(String.class).staticInvoke("valueOf").arg(valueField));
        }
    }

    private JFieldVar addValueField(JDefinedClass enumClass, TypeValue propertyType) {
        // The field takes the unboxed form of the enum's type, so a wrapper type becomes its
        // primitive; the constructor parameter reuses that type and name, so each constant's
        // argument lands in this field.
        JFieldVar valueField = enumClass.field(12, builder.ref(propertyType).unboxify(), VALUE_FIELD_NAME);
        JMethod constructor = enumClass.constructor(0);
        JVar value = constructor.param(valueField.type(), valueField.name());
        constructor.body().assign(JExpr._this().ref(valueField), value);
        return valueField;
    }

    private void generate(JDefinedClass enumClass, Model model) {
        addEnumConstants(enumClass, model);
        // The value field must exist before getValue and toString are added, since both take it as
        // an argument.
        JFieldVar valueField = addValueField(enumClass, model.getEnumType());
        addGetValue(enumClass, valueField);
        addToString(enumClass, model.getEnumType(), valueField);
        enumParseMethod.generate(enumClass);
    }

    @Override
    public JClass generate(Resource resource, Model model) throws ClassAlreadyExistsException {
        JPackage models = builder.addPackage(resource, model);
        JDefinedClass enumClass = builder.addClass(models, ClassType.ENUM, model.getId());
        builder.addJavadoc(enumClass, model.getDescription());
        generate(enumClass, model);
        return enumClass;
    }
}
