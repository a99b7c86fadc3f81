package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.belnolix.api.jabbanizer.core.schema.TypeValue;
import com.sun.a.ah;
import com.sun.a.ax;
import com.sun.a.n;
import com.sun.a.y;

import java.util.Map;
import java.util.Map.Entry;

@Singleton
public class OvhObjectHelper {

    private n ovhObjectClass;

    @Inject
    protected OvhObjectHelper(JBuilder builder) {
        this.ovhObjectClass = builder.ref(OvhObject.class);
    }

    /**
     * Properties that TypeValue.isPassword matches use addPassword in the toString chain. All
     * others use add.
     */
    private String getAddMethodName(Entry<String, Property> property) {
        return (TypeValue.isPassword(property.getKey(), property.getValue().getType())) ? "addPassword" : "add";
    }

    /**
     * Builds OvhObject.equal with other's field and this object's field, both under the same Java
     * field name.
     */
    public ah equalInvoke(ax other, String name) {
        String fieldName = JavaName.getFieldName(name);
        ah invoke = ovhObjectClass.a("equal");
        invoke.a(other.ref(fieldName));
        invoke.a(y.b(fieldName));
        return invoke;
    }

    /**
     * Arguments follow the iteration order of the names given, one field per name.
     */
    public ah hashCodeInvoke(Iterable<String> properties) {
        ah invoke = ovhObjectClass.a("hashCode");
        for (String name : properties) {
            invoke.a(y.b(JavaName.getFieldName(name)));
        }
        return invoke;
    }

    /**
     * Builds OvhObject.toStringHelper followed by one add or addPassword per property, then
     * toString. Each entry is labelled by its Java field name, not the schema name.
     */
    public ah toStringHelperInvoke(Map<String, Property> properties) {
        ah toStringInvoke = ovhObjectClass.a("toStringHelper");
        toStringInvoke.a(y.a());
        for (Entry<String, Property> property : properties.entrySet()) {
            String fieldName = JavaName.getFieldName(property.getKey());
            toStringInvoke = toStringInvoke.invoke(getAddMethodName(property));
            toStringInvoke.a(fieldName);
            toStringInvoke.a(y.b(fieldName));
        }
        toStringInvoke = toStringInvoke.invoke("toString");
        return toStringInvoke;
    }

}
