package com.belnolix.api.jabbanizer;

import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.parser.TypeReference;
import com.belnolix.api.jabbanizer.request.Request;
import com.belnolix.api.jabbanizer.request.RequestBuilder;

import java.lang.reflect.Type;

/**
 * Base of the API classes: builds requests under the base URL given by the subclass and runs them
 * through the configured HttpClient.
 */
public abstract class AbstractApi {

	private final String baseUrl;
	private final JabbanizerConfig config;

	public AbstractApi(String baseUrl, JabbanizerConfig config) {
		this.baseUrl = baseUrl;
		this.config = config;
	}

	/**
	 * Runs the request; the result is whatever the HttpClient returns for it.
	 */
	@SuppressWarnings("unchecked")
	protected <T> T _execute(Request<?> request) {
		return (T) config.getHttpClient().execute(request);
	}

	protected RequestBuilder _request(HttpMethod httpMethod, String pathTemplate, Type responseType) {
		return new RequestBuilder(config, baseUrl, pathTemplate, httpMethod, responseType);
	}

	protected RequestBuilder _request(HttpMethod httpMethod, String pathTemplate, TypeReference<?> responseType) {
		return _request(httpMethod, pathTemplate, responseType.getType());
	}

}
