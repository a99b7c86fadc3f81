/*
 * Adds the getter, setter and fluent builder method for one field, each named by JavaName from the
 * field's type and the property name; the builder method delegates to the setter.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JVar;

public class GetterGenerator {

    public JMethod addGetter(JDefinedClass uClass, JFieldVar field, String name) {

        JMethod getter = uClass.method(1, field.type(), JavaName.getGetterName(field.type(), name));
        JBlock block = getter.body();
        block._return(field);
        return getter;
    }

    public JMethod addSetter(JDefinedClass uClass, JVar field, String name) {
        JMethod setter = uClass.method(1, void.class, JavaName.getSetterName(field.type(), name));
        JVar param = setter.param(field.type(), field.name());
        JBlock block = setter.body();
        block.assign(JExpr._this().ref(field), param);
        // After storing the value, the setter reports it under the JSON property name, not the
        // field name, through an unqualified _addValue call that the generated class or its
        // superclass must supply.
        block.invoke("_addValue").arg(name).arg(param);
        return setter;
    }

    public JMethod addWithBuilder(JDefinedClass uClass, JFieldVar field, String name) {
        JMethod with = uClass.method(1, uClass, JavaName.getBuilderName(name));
        JVar value = with.param(field.type(), field.name());
        JBlock block = with.body();
        // Calls the setter by the same name addSetter gives it, so _addValue also runs; returning
        // this allows chaining.
        block.invoke(JavaName.getSetterName(field.type(), name)).arg(value);

        block._return(JExpr._this());
        return with;
    }


}
