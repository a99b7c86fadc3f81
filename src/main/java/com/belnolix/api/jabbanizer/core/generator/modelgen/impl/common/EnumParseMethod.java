package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.BinaryOp;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.a.ad;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.ax;
import com.sun.a.l;
import com.sun.a.u;
import com.sun.a.y;
import com.sun.a.z;

import java.util.Map;

/**
 * Adds a JsonCreator "parse(String)" that returns the constant whose value matches the input,
 * ignoring case. When nothing matches it throws IllegalArgumentException with the input in the
 * message.
 */
public class EnumParseMethod implements MethodGenerator {

    @Inject
    private JBuilder builder;

    public void generate(u enumClass) {
        aj parse = enumClass.b(17, enumClass, "parse");
        parse.a(JsonCreator.class);
        ax value = parse.a(String.class, "value");
        l block = parse.f();
        ad forBlock = block.b(enumClass, "item", enumClass.a("values"));
        ax item = forBlock.a();
        // Compares the String.valueOf form, so non-string enums match their text. For example,
        // "10" matches the value 10.
        ah invoke = builder.ref(String.class).a("valueOf").a(item.ref("value")).invoke("equalsIgnoreCase").a(value);
        forBlock.b().a((z) invoke).a().b(item);
        ah newException = y.a(builder.ref(IllegalArgumentException.class));
        newException.a(new BinaryOp("+", value, y.c(" is not a valid value")));
        block.c(newException);
    }

    /**
     * Enums have no properties, so the map is ignored.
     */
    @Override
    public void generate(u enumClass, Map<String, Property> properties) {
        generate(enumClass);
    }

}
