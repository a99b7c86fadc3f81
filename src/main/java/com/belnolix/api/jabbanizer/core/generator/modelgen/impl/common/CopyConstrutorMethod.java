/*
 * Adds a public no-argument constructor and a copy constructor that takes another instance of the
 * same generated class. The copy constructor walks every field and, for instance fields, picks a
 * copy strategy from the field's type: new list, clone, copy constructor or plain assignment.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.ClassType;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JClass;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JFieldRef;
import com.sun.codemodel.JFieldVar;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JOp;
import com.sun.codemodel.JType;
import com.sun.codemodel.JVar;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class CopyConstrutorMethod implements MethodGenerator {

    @Inject
    protected JBuilder builder;

    private void copyField(JBlock block, JFieldVar field, JFieldRef src) {
        // Any parameterized type, after boxing, is copied into a new ArrayList with the same type
        // arguments; a List<Foo> field gets new ArrayList<Foo>(src.field), a new list holding the
        // same element objects.
        if (field.type().boxify().isParameterized()) {
            JClass listClass = builder.ref(ArrayList.class);
            JClass arrayClass = listClass.narrow(field.type().boxify().getTypeParameters());
            block._if(JOp.ne(src, JExpr._null()))._then().assign(field, JExpr._new(arrayClass).arg(src));
        } else if (field.type().name().equals("Date") || field.type().name().equals("Calendar")) {
            block._if(JOp.ne(src, JExpr._null()))._then().assign(field, JExpr.cast(field.type(), src.invoke("clone")));
        } else if (field.type() instanceof JDefinedClass && !isEnum(field.type())) {
            block._if(JOp.ne(src, JExpr._null()))._then().assign(field, JExpr._new(field.type()).arg(src));
        } else {
            block.assign(field, src);
        }
    }

    /**
     * The cast needs a JDefinedClass; copyField only calls this after its instanceof check.
     */
    private boolean isEnum(JType atom) {
        return ((JDefinedClass) atom).getClassType() == ClassType.ENUM;
    }

    @Override
    public void generate(JDefinedClass uClass, Map<String, Property> properties) {
        // public no-argument constructor
        uClass.constructor(1);

        JMethod constructor = uClass.constructor(1);
        JVar arg = constructor.param(uClass, "src");
        JBlock block = constructor.body();
        Set<Entry<String, JFieldVar>> fields = uClass.fields().entrySet();
        for (Entry<String, JFieldVar> e : fields) {
            JFieldVar field = e.getValue();
            // static fields are not copied
            if ((field.mods().getValue() & 0x10) == 0) {
                copyField(block, field, arg.ref(e.getKey()));
            }
        }
    }

}
