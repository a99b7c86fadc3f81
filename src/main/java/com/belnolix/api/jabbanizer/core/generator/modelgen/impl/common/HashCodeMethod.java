package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.u;

import java.util.Map;

public class HashCodeMethod implements MethodGenerator {
    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(u uClass, Map<String, Property> properties) {
        // With no properties no hashCode is added, so the inherited one stays.
        if (!properties.isEmpty()) {
            aj hashCode = uClass.b(1, int.class, "hashCode");
            hashCode.a(Override.class);
            ah invoke = objectHelper.hashCodeInvoke(properties.keySet());
            hashCode.f().b(invoke);
        }
    }

}
