/*
 * Codemodel expression that prints its left operand, the operator text and its right operand back
 * to back, adding no spaces or parentheses. The op string must therefore carry any spacing it
 * needs, and callers must group operands themselves.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import com.sun.codemodel.JExpression;
import com.sun.codemodel.JExpressionImpl;
import com.sun.codemodel.JFormatter;
import com.sun.codemodel.JGenerable;

public class BinaryOp extends JExpressionImpl
{
    private JExpression left;
    private String op;
    private JGenerable right;

    public BinaryOp(String op, JExpression left, JGenerable right)
    {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public void generate(JFormatter f)
    {
        f.g(left).p(op).g(right);
    }
}
