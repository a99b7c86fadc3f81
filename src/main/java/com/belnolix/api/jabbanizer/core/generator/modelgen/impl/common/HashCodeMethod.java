/*
 * Adds a hashCode override returning OvhObject.hashCode over every property field, in the
 * properties map's key order.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;

import java.util.Map;

public class HashCodeMethod implements MethodGenerator {
    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(JDefinedClass uClass, Map<String, Property> properties) {
        // With no properties no method is generated, so the class keeps its inherited hashCode.
        if (!properties.isEmpty()) {
            JMethod hashCode = uClass.method(1, int.class, "hashCode");
            hashCode.annotate(Override.class);
            JInvocation invoke = objectHelper.hashCodeInvoke(properties.keySet());
            hashCode.body()._return(invoke);
        }
    }

}
