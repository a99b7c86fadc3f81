package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.u;

import java.util.Map;

/**
 * toString is generated even when there are no properties, unlike hashCode.
 */
public class ToStringMethod implements MethodGenerator {
    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(u uClass, Map<String, Property> properties) {
        aj toString = uClass.b(1, String.class, "toString");
        toString.a(Override.class);
        ah invoke = objectHelper.toStringHelperInvoke(properties);
        toString.f().b(invoke);
    }
}
