/*
 * Generates the API class for one resource. It first builds a JApi tree from the schema's API
 * paths, then creates the class and fills it with methods and nested classes. Each path segment
 * below the resource path becomes a sub API, but only when its API has operations for the
 * configured status.
 */
package com.belnolix.api.jabbanizer.core.generator.apigen;

import com.belnolix.api.jabbanizer.core.base.GenerationConfig;
import com.belnolix.api.jabbanizer.core.generator.ResourceGenerator;
import com.belnolix.api.jabbanizer.core.generator.entity.JApi;
import com.belnolix.api.jabbanizer.core.schema.Api;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.sun.codemodel.JDefinedClass;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

public class GeneratedApiResource implements ResourceGenerator {
    /**
     * Group 1 is the first path segment, e.g. "/bill/item" gives "bill"; a remainder whose first
     * segment is empty, such as "/", does not match.
     */
    private static final Pattern PATH_PATTERN = Pattern.compile("/([^/]+)(.+)?$");

    @Inject
    private JApiGenerator apiGenerator;
    @Inject
    private JMethodGenerator methodGenerator;
    @Inject
    private GenerationConfig config;

    private void extractApi(JApi api, Resource schema) {
        for (Api schemaApi : schema.getApis()) {
            if (schemaApi.getPath().equals(api.getResourcePath())) {
                api.addMethod(schema, schemaApi);
            } else if (schemaApi.getPath().startsWith(api.getResourcePath() + "/")) {
                extractApiByPath(api, schema, schemaApi);
            }
        }
    }

    private void extractApiByPath(JApi api, Resource schema, Api schemaApi) {
        String path = schemaApi.getPath().substring(api.getResourcePath().length());
        String subPath = getSubPath(path);

        // The containsSubApi check means each segment is created and rescanned only once; the
        // recursive extractApi then scans every schema API again against the new sub API to pick
        // up its deeper paths.
        if (!api.containsSubApi(subPath) && !schemaApi.getOperations(config.getApiStatus()).isEmpty()) {
            api = api.getOrCreateSubApi(subPath, schema, schemaApi);
            extractApi(api, schema);
        }
    }

    private String getSubPath(String path) {
        Matcher m = PATH_PATTERN.matcher(path);

        if (!m.matches()) {
            // A schema path equal to the resource path plus a trailing slash leaves "/" here,
            // which ends generation with this exception.
            throw new RuntimeException("The path was malformed: " + path);
        }
        return m.group(1);
    }

    private JApi loadResource(Resource schema) {
        JApi api = new JApi(schema.getResourcePath(), config.getApiStatus());

        extractApi(api, schema);
        return api;
    }

    @Override
    public void execute(Resource schema) {
        JApi api = loadResource(schema);
        JDefinedClass definedClass = apiGenerator.generate(schema);

        methodGenerator.generate(definedClass, schema, api);
    }
}
