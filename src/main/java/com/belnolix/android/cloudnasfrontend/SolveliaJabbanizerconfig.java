/*
 * Supplies the JabbanizerConfig as one shared Guice singleton; its two setters only add @Inject to
 * the parent's, so Guice passes in the bound HttpClient and Parser when it creates the instance.
 */
package com.belnolix.android.cloudnasfrontend;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.parser.Parser;

@Singleton
public class SolveliaJabbanizerconfig extends JabbanizerConfig {

    @Inject
    @Override
    public void setHttpClient(HttpClient httpClient) {
        super.setHttpClient(httpClient);
    }

    @Inject
    @Override
    public void setParser(Parser parser) {
        super.setParser(parser);
    }
}
