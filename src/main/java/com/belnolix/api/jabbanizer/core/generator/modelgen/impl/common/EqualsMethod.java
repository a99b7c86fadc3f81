/*
 * Adds an equals override to a generated class that compares every property field through
 * OvhObject.equal.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.builder.BinaryOp;
import com.belnolix.api.jabbanizer.core.schema.Property;
import com.sun.codemodel.JBlock;
import com.sun.codemodel.JDefinedClass;
import com.sun.codemodel.JExpr;
import com.sun.codemodel.JExpression;
import com.sun.codemodel.JInvocation;
import com.sun.codemodel.JMethod;
import com.sun.codemodel.JOp;
import com.sun.codemodel.JVar;

import java.util.Iterator;
import java.util.Map;

public class EqualsMethod implements MethodGenerator {

    @Inject
    private OvhObjectHelper objectHelper;

    @Override
    public void generate(JDefinedClass uClass, Map<String, Property> properties) {
        JMethod equals = uClass.method(1, boolean.class, "equals");
        equals.annotate(Override.class);

        JVar obj = equals.param(Object.class, "obj");
        JBlock block = equals.body();

        block._if(JOp.eq(obj, JExpr._null()))._then()._return(JExpr.FALSE);
        // Only instances of the generated class, subclasses included, are compared field by field;
        // any other object falls through to the final return false.
        JBlock elseBlock = block._if(JOp._instanceof(obj, uClass))._then();

        JExpression expression;
        // For properties with fields a and b this builds OvhObject.equal(other.a, a) &&
        // OvhObject.equal(other.b, b) in the map's key order; with no properties, any instance of
        // the class compares equal.
        if (!properties.isEmpty()) {
            JVar other = elseBlock.decl(uClass, "other", JExpr.cast(uClass, obj));
            Iterator<String> fieldIter = properties.keySet().iterator();
            expression = objectHelper.equalInvoke(other, fieldIter.next());
            while (fieldIter.hasNext()) {
                JInvocation invoke = objectHelper.equalInvoke(other, fieldIter.next());
                expression = new BinaryOp("&&", expression, invoke);
            }
        } else {
            expression = JExpr.TRUE;
        }
        elseBlock._return(expression);
        block._return(JExpr.FALSE);
    }
}
