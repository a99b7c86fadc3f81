/*
 * Holds a fixed source fragment and prints it unchanged when the formatter reaches it, so the
 * caller must supply text that is valid Java at that position.
 */
package com.belnolix.api.jabbanizer.core.generator.builder;

import com.sun.codemodel.JExpressionImpl;
import com.sun.codemodel.JFormatter;

/**
 * Expression that writes the given text as-is.
 */
public final class JAtom extends JExpressionImpl {

    private final String what;

    public JAtom(String what) {
        this.what = what;
    }

    @Override
    public void generate(JFormatter f) {
        f.p(what);
    }
}
