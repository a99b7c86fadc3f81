package com.belnolix.api.jabbanizer;

import com.belnolix.api.jabbanizer.auth.CredentialProvider;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.parser.Parser;
import com.belnolix.ws.api.auth.AuthProvider;

/**
 * What the API classes need to send requests: the HTTP client, the JSON parser, an optional host
 * and at most one of the two identifications.
 * <p>
 * The host is read from the system property api.root (for example http://127.0.0.1:8080); when it
 * is set, it replaces the scheme, host and port of the API base URLs. Unset, the base URLs are used
 * as they are.
 */
public class JabbanizerConfig {

	/** System property holding the root URL that replaces the one of the API base URLs. */
	public static final String API_ROOT_PROPERTY = "api.root";

	private HttpClient httpClient;
	private Parser parser;
	private AuthProvider authProvider;
	private CredentialProvider credentialProvider;

	public AuthProvider getAuthProvider() {
		return authProvider;
	}

	public CredentialProvider getCredentialProvider() {
		return credentialProvider;
	}

	/**
	 * @return the api.root system property, or null to keep the host of the base URLs
	 */
	public String getHost() {
		return System.getProperty(API_ROOT_PROPERTY);
	}

	public HttpClient getHttpClient() {
		return httpClient;
	}

	public Parser getParser() {
		return parser;
	}

	public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}

	public void setParser(Parser parser) {
		this.parser = parser;
	}

}
