/*
 * Builds code-model invocations of OvhObject's static helpers for generated equals, hashCode and
 * toString bodies. Every field reference is unqualified, so the expressions only fit inside an
 * instance method of the class holding those fields. Property names are converted with
 * JavaName.getFieldName before use.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JVar;

import java.util.Map;
import java.util.Map.Entry;

@Singleton
public class OvhObjectHelper {

    private JClass ovhObjectClass;

    @Inject
    protected OvhObjectHelper(JBuilder builder) {
        // Resolved once, since this class is a singleton, and reused for every invocation it
        // builds.
        this.ovhObjectClass = builder.ref(OvhObject.class);
    }

    private String getAddMethodName(Entry<String, Property> property) {
        // Password properties, as decided by TypeValue.isPassword from the name and type, use
        // addPassword instead of add.
        return (TypeValue.isPassword(property.getKey(), property.getValue().getType())) ? "addPassword" : "add";
    }

    public JInvocation equalInvoke(JVar other, String name) {
        String fieldName = JavaName.getFieldName(name);
        JInvocation invoke = ovhObjectClass.staticInvoke("equal");
        invoke.arg(other.ref(fieldName));
        invoke.arg(JExpr.ref(fieldName));
        return invoke;
    }

    public JInvocation hashCodeInvoke(Iterable<String> properties) {
        JInvocation invoke = ovhObjectClass.staticInvoke("hashCode");
        for (String name : properties) {
            invoke.arg(JExpr.ref(JavaName.getFieldName(name)));
        }
        return invoke;
    }

    public JInvocation toStringHelperInvoke(Map<String, Property> properties) {
        // For properties with fields a and b this yields OvhObject.toStringHelper(this).add("a",
        // a).add("b", b).toString(); each invoke wraps the previous expression, so the chain keeps
        // map order, and an empty map gives toStringHelper(this).toString().
        JInvocation toStringInvoke = ovhObjectClass.staticInvoke("toStringHelper");
        toStringInvoke.arg(JExpr._this());
        for (Entry<String, Property> property : properties.entrySet()) {
            String fieldName = JavaName.getFieldName(property.getKey());
            toStringInvoke = toStringInvoke.invoke(getAddMethodName(property));
            toStringInvoke.arg(fieldName);
            toStringInvoke.arg(JExpr.ref(fieldName));
        }
        toStringInvoke = toStringInvoke.invoke("toString");
        return toStringInvoke;
    }

}
