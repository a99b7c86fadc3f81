/*
 * Downloads resource schemas from a list of URLs and parses each into a Resource, checking that
 * both paths are set. getResources removes duplicate URLs and fetches them in first-seen order. It
 * logs the endpoints only after all have loaded, so any failure stops the whole batch with an
 * exception and no log line.
 */
package com.belnolix.api.jabbanizer.core;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.core.schema.Resource;
import com.belnolix.api.jabbanizer.exception.OvhApiException;
import com.belnolix.api.jabbanizer.http.JerseyHttpClient;
import com.belnolix.api.jabbanizer.parser.JacksonParser;

import java.net.URI;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class ResourceLoader {
    private static final Logger LOG = LoggerFactory.getLogger(ResourceLoader.class);

    private final JacksonParser parser;
    private final JerseyHttpClient httpClient;

    @Inject
    protected ResourceLoader(JacksonParser parser, JerseyHttpClient httpClient) {
        this.parser = parser;
        this.httpClient = httpClient;
    }

    private void logEndpoints(Set<String> urls) {
        StringBuilder sb = new StringBuilder("\n\n");

        for (String url : urls) {
            sb.append("    ").append(url).append('\n');
        }
        LOG.info(sb.toString());
    }

    /**
     * Fetches and parses one schema. A malformed URL throws IllegalArgumentException from
     * URI.create, and a client error is rethrown as IllegalArgumentException naming the URL. A
     * null result or a missing base or resource path throws NullPointerException, so this never
     * returns null.
     */
    private Resource readSchema(String url) {
        try {
            URI uri = URI.create(url);
            String json = httpClient.execute(uri);
            Resource resource = parser.readValue(json, Resource.class);

            Preconditions.checkNotNull(resource, "The resource is incorrect");
            Preconditions.checkNotNull(resource.getBasePath(), "BasePath is required for %s", url);
            Preconditions.checkNotNull(resource.getResourcePath(), "ResourcePath is required for %s", url);

            return resource;
        } catch (OvhApiException e) {
            throw new IllegalArgumentException("Unable to read Resource url from " + url, e);
        }
    }

    private Function<String, Resource> urlToSchema() {
        return new Function<String, Resource>() {
            @Override
            public Resource apply(String url) {
                return readSchema(url);
            }
        };
    }

    /**
     * Download all Resource
     *
     * @param urls
     *            to download
     * @return List of Resource of all url
     */
    public List<Resource> getResources(List<String> urls) {
        // The linked set keeps the first occurrence of each URL in its original order, e.g. [a, b,
        // a] becomes [a, b].
        LinkedHashSet<String> urlsWithoutDuplication = Sets.newLinkedHashSet(urls);
        // transform alone is lazy, but toList forces every download here, before the log line
        // below is written.
        ImmutableList<Resource> result = FluentIterable.from(urlsWithoutDuplication).transform(urlToSchema()).toList();

        logEndpoints(urlsWithoutDuplication);
        return result;
    }
}
