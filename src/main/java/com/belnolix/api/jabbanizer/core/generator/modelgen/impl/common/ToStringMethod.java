/*
 * Adds a toString override to every class it runs on, even one with no properties, returning the
 * OvhObject.toStringHelper chain built by OvhObjectHelper.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;

import java.util.Map;

public class ToStringMethod implements MethodGenerator {
    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(JDefinedClass uClass, Map<String, Property> properties) {
        JMethod toString = uClass.method(1, String.class, "toString");
        toString.annotate(Override.class);
        JInvocation invoke = objectHelper.toStringHelperInvoke(properties);
        toString.body()._return(invoke);
    }
}
