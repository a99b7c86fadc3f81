package com.belnolix.api.jabbanizer.http;

import com.belnolix.api.jabbanizer.request.Request;

/**
 * Sends a request and returns its parsed result.
 */
public interface HttpClient {

	<T> T execute(Request<T> request);

}
