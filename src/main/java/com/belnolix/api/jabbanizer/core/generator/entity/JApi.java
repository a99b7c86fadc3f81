/*
 * Builds a tree of API nodes, one per path segment, each holding the generated methods for its
 * path. Children are created on demand through getOrCreateSubApi, keyed by their raw segment, and
 * every child inherits the parent's apiStatus. addMethod turns each operation selected by that
 * status into a Method. A segment containing "{" also gets a Param resolved from a matching PATH
 * parameter of the API's first operation.
 */
package com.belnolix.api.jabbanizer.core.generator.entity;

import com.google.common.base.Predicates;
import com.google.common.collect.Lists;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;
import com.belnolix.api.jabbanizer.core.base.GenerationApiStatus;
import com.belnolix.api.jabbanizer.core.schema.Api;
import com.belnolix.api.jabbanizer.core.schema.ModelNotFoundException;
import com.belnolix.api.jabbanizer.core.schema.Operation;
import com.belnolix.api.jabbanizer.core.schema.ParamType;
import com.belnolix.api.jabbanizer.core.schema.Parameter;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.http.UriTemplate;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Represents an API.
 */
public class JApi {

    /**
     * Used to select operations and handed unchanged to every child node.
     */
    private final GenerationApiStatus apiStatus;

    /** The set of methods of this API. */
    private List<Method> methods = Lists.newArrayList();

    /**
     * Stays null unless this node was created from a segment containing "{".
     */
    private Param parameter;

    private final String resourcePath;

    private Map<String, JApi> subApis = Maps.newHashMap();

    public JApi(String resourcePath, GenerationApiStatus apiStatus) {
        this.resourcePath = resourcePath;
        this.apiStatus = apiStatus;
    }

    /**
     * Build the param from parameter at path.
     * @param path
     * @param api
     * @return the {@link Param}
     */
    private Param getApiParameter(String path, Resource resource, Api api) {
        try {
            String parameterName = UriTemplate.getVariableName(path);
            // Only the first operation's parameters are searched, and a match must be of type PATH
            // and carry the template variable's name.
            Parameter parameter = Iterables.find(api.getOperations(apiStatus).get(0).getParameters(), Predicates.and(
                    Parameter.filterByParamType(ParamType.PATH),
                    Parameter.filterByName(parameterName)));

            // The variable name with "Path" appended becomes the field name, so a variable named
            // id yields idPath.
            return new Param(resource, parameter, parameterName + "Path");
        } catch (NoSuchElementException e) {
            throw new IllegalArgumentException("Parameter path " + path + " is not found to " + api.getPath(), e);
        }
    }

    private JApi getSubApi(String name) {
        return subApis.get(name);
    }

    /**
     * Add the api method to the current.
     * @param resource the corresponding resource
     * @param api the api to process
     */
    public void addMethod(Resource resource, Api api) {
        try {
            for (Operation operation : api.getOperations(apiStatus)) {
                methods.add(new Method(api.getPath(), resource, operation));
            }
        } catch (ModelNotFoundException e) {
            // Rethrown with the api attached so the failing path is known.
            throw new ModelNotFoundException(e, api);
        }
    }

    public boolean containsSubApi(String path) {
        return subApis.containsKey(path);
    }

    public List<Method> getMethods() {
        return methods;
    }

    public JApi getOrCreateSubApi(String path, Resource resource, Api api) {
        JApi api2 = getSubApi(path);

        if (api2 == null) {
            // A parent path of /me and a segment {id} gives /me/{id}.
            api2 = new JApi(resourcePath + "/" + path, apiStatus);

            if (path.contains("{")) {
                api2.parameter = getApiParameter(path, resource, api);
            }

            // Keying by the raw segment makes later calls return this same child, so the parameter
            // lookup runs once.
            subApis.put(path, api2);
        }

        return api2;
    }

    public Param getParameter() {
        return parameter;
    }

    public String getResourcePath() {
        return resourcePath;
    }

    public Map<String, JApi> getSubApis() {
        return subApis;
    }
}
