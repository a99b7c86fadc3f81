/*
 * Adds a static parse(String) to a generated enum, annotated @JsonCreator so Jackson deserializes
 * through it. The generated code loops over values() and returns the first constant whose value
 * field, converted with String.valueOf, equals the argument ignoring case. If none matches, it
 * throws IllegalArgumentException naming the argument.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.BinaryOp;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JExpression;
import com.sun.codemodel.JForEach;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JVar;

import java.util.Map;

public class EnumParseMethod implements MethodGenerator {

    @Inject
    private JBuilder builder;

    public void generate(JDefinedClass enumClass) {
        JMethod parse = enumClass.method(17, enumClass, "parse");
        parse.annotate(JsonCreator.class);
        JVar value = parse.param(String.class, "value");
        JBlock block = parse.body();
        JForEach forBlock = block.forEach(enumClass, "item", enumClass.staticInvoke("values"));
        JVar item = forBlock.var();
        // The generated call reads a field literally named value, so the enum must declare it, as
        // JEnumGenerator does; a constant with value 42 matches "42", and "abc" matches "ABC".
        JInvocation invoke = builder.ref(String.class).staticInvoke("valueOf").arg(item.ref("value")).invoke("equalsIgnoreCase").arg(value);
        forBlock.body()._if((JExpression) invoke)._then()._return(item);
        JInvocation newException = JExpr._new(builder.ref(IllegalArgumentException.class));
        newException.arg(new BinaryOp("+", value, JExpr.lit(" is not a valid value")));
        // Reached when nothing matches, including a null argument, since equalsIgnoreCase returns
        // false for null.
        block._throw(newException);
    }

    @Override
    public void generate(JDefinedClass enumClass, Map<String, Property> properties) {
        generate(enumClass);
    }

}
