package com.belnolix.api.jabbanizer.core.generator.builder;

import com.sun.a.aa;
import com.sun.a.ae;

/**
 * Expression that writes the given text as-is.
 */
public final class JAtom extends aa {

    private final String what;

    /**
     * The text is written unchanged, so it must already be valid source.
     */
    public JAtom(String what) {
        this.what = what;
    }

    @Override
    public void generate(ae f) {
        f.a(what);
    }
}
