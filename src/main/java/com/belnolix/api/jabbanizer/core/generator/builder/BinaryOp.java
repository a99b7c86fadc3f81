package com.belnolix.api.jabbanizer.core.generator.builder;

import com.sun.a.aa;
import com.sun.a.ae;
import com.sun.a.af;
import com.sun.a.z;

/**
 * Emits the two operands around the operator, and nothing else.
 */
public class BinaryOp extends aa
{
    private z left;
    private String op;
    private af right;

    public BinaryOp(String op, z left, af right)
    {
        this.left = left;
        this.op = op;
        this.right = right;
    }

    @Override
    public void generate(ae f)
    {
        // Adds no parentheses, so precedence against surrounding code is the caller's concern.
        f.a(left).a(op).a(right);
    }
}
