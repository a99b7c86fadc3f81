package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.a.a_2;
import com.sun.a.ab;
import com.sun.a.ac;
import com.sun.a.aj;
import com.sun.a.an;
import com.sun.a.av;
import com.sun.a.ax;
import com.sun.a.l;
import com.sun.a.n;
import com.sun.a.u;
import com.sun.a.y;

import java.util.ArrayList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Adds a no-argument constructor and a copy constructor taking "src" of the same class. The copy
 * constructor fills every field that passes the check below.
 */
public class CopyConstrutorMethod implements MethodGenerator {

    @Inject
    protected JBuilder builder;

    /**
     * Lists go into a new ArrayList, and Date and Calendar values go through clone. Generated
     * classes other than enums are built from the source value. Everything else is assigned as is.
     */
    private void copyField(l block, ac field, ab src) {
        if (field.b().l().p()) {
            n listClass = builder.ref(ArrayList.class);
            n arrayClass = listClass.a(field.b().l().o());
            block.a(an.s(src, y.b())).a().a(field, y.a(arrayClass).a(src));
        } else if (field.b().b().equals("Date") || field.b().b().equals("Calendar")) {
            block.a(an.s(src, y.b())).a().a(field, y.a(field.b(), src.invoke("clone")));
        } else if (field.b() instanceof u && !isEnum(field.b())) {
            block.a(an.s(src, y.b())).a().a(field, y.a(field.b()).a(src));
        } else {
            block.a(field, src);
        }
    }

    private boolean isEnum(av atom) {
        return ((u) atom).s() == a_2.e;
    }

    @Override
    public void generate(u uClass, Map<String, Property> properties) {
        // public no-argument constructor
        uClass.a(1);

        aj constructor = uClass.a(1);
        ax arg = constructor.a(uClass, "src");
        l block = constructor.f();
        Set<Entry<String, ac>> fields = uClass.t().entrySet();
        for (Entry<String, ac> e : fields) {
            ac field = e.getValue();
            // static fields are not copied
            if ((field.c().a() & 0x10) == 0) {
                copyField(block, field, arg.ref(e.getKey()));
            }
        }
    }

}
