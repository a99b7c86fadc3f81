/*
 * Guice module that wires the generator. It exposes the jabbanizer.properties entries as named
 * constants and binds the supplied GenerationConfig as an instance. It also binds the builder, the
 * resource and method generator lists, and the method body generator. The generic keys come from
 * JabbanizerModule, and the provider classes build the two lists on each lookup.
 */
package com.belnolix.api.jabbanizer.core.module;

import com.google.inject.name.Names;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.base.GenerationStyle;
import com.belnolix.api.jabbanizer.core.generator.apigen.method.DefaultBodyGenerator;
import com.belnolix.api.jabbanizer.core.generator.apigen.method.MethodBodyGenerator;
import com.belnolix.api.jabbanizer.core.generator.apigen.method.RequestBodyGenerator;
import com.belnolix.api.jabbanizer.core.generator.builder.JBuilder;
import com.belnolix.api.jabbanizer.core.module.provider.MethodGeneratorProvider;
import com.belnolix.api.jabbanizer.core.module.provider.ResourceGeneratorProvider;

/**
 * Define context of generator, like properties
 * 
 */
public class CoreModule extends JabbanizerModule {

    private static final String APPLICATION_PROPERTIES_FILENAME = "jabbanizer.properties";

    /**
     * Must be non-null, because configure reads its generation style.
     */
    private GenerationConfig config;

    public CoreModule(GenerationConfig config) {
        this.config = config;
    }

    @Override
    protected void configure() {
        // binded the property files
        Names.bindProperties(binder(), getProperties(APPLICATION_PROPERTIES_FILENAME));

        bind(GenerationConfig.class).toInstance(config);
        bind(getBuilderType()).to(JBuilder.class);

        bind(getResourceGeneratorType()).toProvider(ResourceGeneratorProvider.class);
        bind(getMethodGeneratorType()).toProvider(MethodGeneratorProvider.class);

        // Bind style
        // method body style impl
        if (GenerationStyle.REQUEST.equals(config.getGenerationStyle())) {
            bind(MethodBodyGenerator.class).to(RequestBodyGenerator.class);
        } else {
            bind(MethodBodyGenerator.class).to(DefaultBodyGenerator.class);
        }
    }
}
