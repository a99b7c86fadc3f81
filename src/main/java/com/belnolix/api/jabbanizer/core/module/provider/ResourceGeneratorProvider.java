/*
 * Guice provider that returns the two resource generators, the API one and the model one, as the
 * single list bound under List<ResourceGenerator>.
 */
package com.belnolix.api.jabbanizer.core.module.provider;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.belnolix.api.jabbanizer.core.generator.ResourceGenerator;
import com.belnolix.api.jabbanizer.core.generator.apigen.GeneratedApiResource;
import com.belnolix.api.jabbanizer.core.generator.modelgen.impl.JGeneratedModel;

import java.util.List;

public class ResourceGeneratorProvider implements Provider<List<ResourceGenerator>> {

    @Inject
    private JGeneratedModel generatedModel;

    @Inject
    private GeneratedApiResource generatedService;

    @Override
    public List<ResourceGenerator> get() {
        // The list is immutable and puts the API generator first; ImmutableList.of throws if
        // either injected field is null.
        return ImmutableList.<ResourceGenerator>of(generatedService, generatedModel);
    }

}
