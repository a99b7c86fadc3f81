/*
 * Adds a fixed header to outgoing Apache HTTP requests; its name and value are set at
 * construction.
 */
package com.belnolix.android.cloudnasfrontend.webservice;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class SolveliaRequestInterceptor implements HttpRequestInterceptor {

    private final String key;
    private final String token;

    public SolveliaRequestInterceptor(String key, String token) {
        this.key = key;
        this.token = token;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) {
        // A header of this name already on the request keeps its value; this one is added only
        // when none exists.
        if (!request.containsHeader(this.key)) {
            request.addHeader(this.key, this.token);
        }
    }

}
