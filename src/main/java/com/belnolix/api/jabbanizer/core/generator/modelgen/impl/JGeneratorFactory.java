/*
 * Hands callers the injected enum generator or object generator, so every request to one factory
 * instance returns the same generator object.
 */
package com.belnolix.api.jabbanizer.core.generator.modelgen.impl;

import com.google.inject.Inject;
import com.belnolix.api.jabbanizer.core.generator.modelgen.GeneratorFactory;
import com.belnolix.api.jabbanizer.core.generator.modelgen.ModelGenerator;
import com.sun.codemodel.JClass;

public class JGeneratorFactory implements GeneratorFactory<JClass> {
    @Inject
    private JEnumGenerator enumGenerator;
    @Inject
    private JObjectGenerator objectGenerator;

    @Override
    public ModelGenerator<JClass> getEnumGenerator() {
        return enumGenerator;
    }

    @Override
    public ModelGenerator<JClass> getObjectGenerator() {
        return objectGenerator;
    }
}
