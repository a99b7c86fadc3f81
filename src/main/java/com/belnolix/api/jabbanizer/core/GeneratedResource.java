/*
 * Runs every injected ResourceGenerator over each loaded resource schema, then calls the shared
 * Builder once to write what they produced. All generators feed the same builder, so build must
 * come after the last resource. If any generator throws, neither the summary log nor the build
 * happens.
 */
package com.belnolix.api.jabbanizer.core;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.core.generator.ResourceGenerator;
import com.belnolix.api.jabbanizer.core.generator.builder.Builder;
import com.belnolix.api.jabbanizer.core.schema.Resource;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class GeneratedResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratedResource.class);

    @Inject
    private Builder<?> builder;
    @Inject
    private List<ResourceGenerator> generators;

    private void generateSchema(Resource schema) {
        for (ResourceGenerator generator : generators) {
            generator.execute(schema);
        }
    }

    public void generate(Iterable<Resource> resources) throws IOException {
        StringBuilder sb = new StringBuilder("\n\nGenerate schema for :\n\n");

        for (Resource resource : resources) {
            // Base and resource paths are joined with no separator, so the log shows the full path
            // exactly as the schema splits it.
            sb.append("    ").append(resource.getBasePath() + resource.getResourcePath()).append('\n');

            generateSchema(resource);
        }
        LOGGER.info(sb.toString());
        builder.build();
    }
}
