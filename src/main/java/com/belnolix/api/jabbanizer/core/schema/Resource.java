package com.belnolix.api.jabbanizer.core.schema;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterables;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A Service is an instance of /forfait/{serviceName}/orderableUpgradeModemList <br>
 * Which contains a list of potentials {@link Api}. <br>
 * It's the root elements of <i>ovhQuartzApi.json</i> file
 * 
 */
public class Resource {

    /**
     * Empty defaults cover a JSON file without "apis" or "models".
     */
    private List<Api> apis = Collections.emptyList();

    private String basePath;

    private Map<String, Model> models = Collections.emptyMap();

    private String resourcePath;

    /**
     * The list of {@link Api}
     * 
     */
    public List<Api> getApis() {
        return apis;
    }

    /**
     * For example : /1.0/dedicated/server
     * 
     */
    public String getBasePath() {
        return basePath;
    }

    /**
     * Get a model by his full name
     * 
     * @param key
     *            key.model to get
     * @throws ModelNotFoundException
     *             when no model matches
     * 
     */
    public Model getModel(String key) {
        try {
            // Matches on each model's derived full name, not on the map key.
            return Iterables.find(models.values(), Predicates.and(Predicates.notNull(), Model.filterByFullName(key)));
        } catch (NoSuchElementException e) {
            // A NoSuchElementException from the search is reported as a ModelNotFoundException
            // naming resourcePath.
            throw new ModelNotFoundException(key, resourcePath);
        }
    }

    /**
     * All {@link Model} related to this service
     * 
     */
    public Map<String, Model> getModels() {
        return models;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
