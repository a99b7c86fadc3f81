/*
 * Guice provider that gathers the injected toString, hashCode and equals generators into one list.
 */
package com.belnolix.api.jabbanizer.core.module.provider;

import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.EqualsMethod;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.HashCodeMethod;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.MethodGenerator;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.common.ToStringMethod;

import java.util.List;

public class MethodGeneratorProvider implements Provider<List<MethodGenerator>> {

    @Inject
    private ToStringMethod toStringGenerator;

    @Inject
    private HashCodeMethod hashCodeGenerator;

    @Inject
    private EqualsMethod equalsGenerator;

    @Override
    public List<MethodGenerator> get() {
        // Each call builds a fresh mutable ArrayList, so a caller may alter it without affecting
        // later lookups; the order is always toString, hashCode, equals.
        return Lists.newArrayList(new MethodGenerator[]{toStringGenerator, hashCodeGenerator, equalsGenerator});
    }
}
