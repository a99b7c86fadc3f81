package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.BinaryOp;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.a.ah;
import com.sun.a.aj;
import com.sun.a.an;
import com.sun.a.ax;
import com.sun.a.l;
import com.sun.a.u;
import com.sun.a.y;
import com.sun.a.z;

import java.util.Iterator;
import java.util.Map;

/**
 * Generated equals compares each property through OvhObject.equal and joins the results with &&.
 */
public class EqualsMethod implements MethodGenerator {

    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(u uClass, Map<String, Property> properties) {
        aj equals = uClass.b(1, boolean.class, "equals");
        equals.a(Override.class);

        ax obj = equals.a(Object.class, "obj");
        l block = equals.f();

        block.a(an.r(obj, y.b())).a().b(y.b);
        l elseBlock = block.a(an.a(obj, uClass)).a();

        z expression;
        if (!properties.isEmpty()) {
            ax other = elseBlock.a(uClass, "other", y.a(uClass, obj));
            Iterator<String> fieldIter = properties.keySet().iterator();
            // The first property's comparison seeds the chain, and each further property adds
            // another && term.
            expression = objectHelper.equalInvoke(other, fieldIter.next());
            while (fieldIter.hasNext()) {
                ah invoke = objectHelper.equalInvoke(other, fieldIter.next());
                expression = new BinaryOp("&&", expression, invoke);
            }
        } else {
            // A model with no properties uses this fixed expression instead of field comparisons.
            expression = y.a;
        }
        elseBlock.b(expression);
        block.b(y.b);
    }
}
