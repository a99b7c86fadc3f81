package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.belnolix.api.jabbanizer.core.generator.builder.JavaName;
import com.sun.a.ac;
import com.sun.a.aj;
import com.sun.a.ax;
import com.sun.a.l;
import com.sun.a.u;
import com.sun.a.y;

public class GetterGenerator {

    public aj addGetter(u uClass, ac field, String name) {

        aj getter = uClass.b(1, field.b(), JavaName.getGetterName(field.b(), name));
        l block = getter.f();
        block.b(field);
        return getter;
    }

    /**
     * Besides assigning the field, the setter passes the schema name and the new value to
     * _addValue, so every set is reported there.
     */
    public aj addSetter(u uClass, ax field, String name) {
        aj setter = uClass.b(1, void.class, JavaName.getSetterName(field.b(), name));
        ax param = setter.a(field.b(), field.a());
        l block = setter.f();
        block.a(y.a().ref(field), param);
        block.a("_addValue").a(name).a(param);
        return setter;
    }

    /**
     * Delegates to the setter by its generated name. The _addValue call therefore also runs, and
     * both names must stay in step through JavaName.getSetterName.
     */
    public aj addWithBuilder(u uClass, ac field, String name) {
        aj with = uClass.b(1, uClass, JavaName.getBuilderName(name));
        ax value = with.a(field.b(), field.a());
        l block = with.f();
        block.a(JavaName.getSetterName(field.b(), name)).a(value);

        block.b(y.a());
        return with;
    }


}
