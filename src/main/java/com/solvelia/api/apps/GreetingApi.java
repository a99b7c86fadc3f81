/*
 * Sends a GET to /apps/greeting with version, name and platform attached as parameters, and maps
 * the reply into SolveliaGreeting.
 */
package com.solvelia.api.apps;

import com.solvelia.api.model.solvelia.SolveliaGreeting;
import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.request.Request;

public class GreetingApi extends AbstractApi {

    public GreetingApi(JabbanizerConfig config) {
        super("https://api.solvelia.com/1.0", config);
    }

    public SolveliaGreeting get(String version, String name, String platform) {
        // The values are added with param rather than body, unlike the POST calls, because this is
        // a GET request with no body fields.
        Request request = _request(HttpMethod.GET, "/apps/greeting", SolveliaGreeting.class) //
                .param("version", version) //
                .param("name", name) //
                .param("platform", platform) //
                .build();
        return _execute(request);
    }

}
