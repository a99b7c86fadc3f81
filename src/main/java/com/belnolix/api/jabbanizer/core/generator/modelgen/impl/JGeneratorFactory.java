package com.belnolix.api.jabbanizer.core.generator.modelgen.impl;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.modelgen.GeneratorFactory;
import com.belnolix.api.jabbanizer.core.generator.modelgen.ModelGenerator;
import com.sun.a.n;

/**
 * Supplies the enum and object generators. Both are injected, so their own dependencies come from
 * Guice.
 */
public class JGeneratorFactory implements GeneratorFactory<n> {
    @Inject
    private JEnumGenerator enumGenerator;
    @Inject
    private JObjectGenerator objectGenerator;

    @Override
    public ModelGenerator<n> getEnumGenerator() {
        return enumGenerator;
    }

    @Override
    public ModelGenerator<n> getObjectGenerator() {
        return objectGenerator;
    }
}
