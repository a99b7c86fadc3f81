/*
 * Sets up dependency injection for one generation run and drives it: resources are downloaded from
 * the configured URLs, then handed to GeneratedResource.
 */
package com.belnolix.api.jabbanizer.core;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.util.Modules;
import java.util.ServiceLoader;
import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.module.CoreModule;
import com.belnolix.api.jabbanizer.core.module.JabbanizerModule;
import com.belnolix.api.jabbanizer.core.schema.Resource;

import java.io.IOException;
import java.util.List;

public class GeneratorLoader {
    private GenerationConfig config;
    private Injector injector;

    public GeneratorLoader(GenerationConfig config) {
        this.config = config;
        ServiceLoader<JabbanizerModule> moduleLoader = ServiceLoader.load(JabbanizerModule.class);

        // Every JabbanizerModule found by ServiceLoader on the class path overrides CoreModule, so
        // a binding in a discovered module replaces the core binding for the same key; the
        // injector is built once here and reused by generate.
        injector = Guice.createInjector(Modules.override(new CoreModule(config)).with(moduleLoader));
    }

    private List<Resource> getResources() {
        return injector.getInstance(ResourceLoader.class).getResources(config.getResources());
    }

    public void generate() throws IOException {
        List<Resource> schemas = getResources();

        injector.getInstance(GeneratedResource.class).generate(schemas);
    }
}
