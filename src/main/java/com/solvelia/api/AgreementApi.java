/*
 * Reads the /agreement endpoint under the same fixed base URL as the other API classes, building
 * the request with _request and sending it with _execute.
 */
package com.solvelia.api;

import com.solvelia.api.model.solvelia.SolveliaAgreements;
import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.request.Request;

public class AgreementApi extends AbstractApi {

    /**
     * Only config is taken from the caller; the base URL is fixed.
     */
    public AgreementApi(JabbanizerConfig config) {
        super("https://api.solvelia.com/1.0", config);
    }

    /**
     * Reads /agreement into SolveliaAgreements. Only the agreement text has a public getter there.
     */
    public SolveliaAgreements get() {
        Request request = _request(HttpMethod.GET, "/agreement", SolveliaAgreements.class).build();
        return _execute(request);
    }

}
