/*
 * Posts one email body field to /apps/lostPassword; Void.class means no reply is mapped, so the
 * method returns nothing.
 */
package com.solvelia.api.apps;

import com.belnolix.api.jabbanizer.AbstractApi;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.request.Request;

public class LostPasswordApi extends AbstractApi {

    public LostPasswordApi(JabbanizerConfig config) {
        super("https://api.solvelia.com/1.0", config);
    }

    public void post(String email) {
        Request request = _request(HttpMethod.POST, "/apps/lostPassword", Void.class) //
                .body("email", email) //
                .build();
        _execute(request);
    }

}
