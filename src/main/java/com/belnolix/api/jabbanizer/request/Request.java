package com.belnolix.api.jabbanizer.request;

import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.exception.RequestFailedException;
import com.belnolix.api.jabbanizer.exception.ServiceExpiredException;
import com.belnolix.api.jabbanizer.exception.UnauthorizedException;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.response.Response;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.Collections;
import java.util.Map;

/**
 * Built through RequestBuilder; the body fields and headers are filled after construction through
 * the protected setters.
 */
public class Request<T> {

	/**
	 * body is the serialized form sent and passed to the signer, with models flattened to maps.
	 */
	private String body;
	/**
	 * fullBody serializes the caller's original object or map without that flattening.
	 */
	private String fullBody;
	/**
	 * safeBody is a text form for display with secret values masked.
	 */
	private String safeBody;

	/**
	 * Represents request headers like Accept, Content-Type and so on.
	 */
	private Map<String, String> headers = Collections.emptyMap();
	/**
	 * The Jabbanizer configuration that is used to create the request.
	 */
	private final JabbanizerConfig config;
	/**
	 * Represents the HTTP method to be used on the request.
	 */
	private final HttpMethod httpMethod;
	/**
	 * Represents the template from path param/query param substitution.
	 */
	private String endpointTemplate;
	/**
	 * Represents the endpoint URL where the request will reach.
	 */
	private final URI endpoint;
	/**
	 * A representation of the response type from the server.
	 */
	private final Type responseType;

	/**
	 * RequestBuilder implicit needed constructor.
	 *
	 * @param config
	 *            a {@link com.belnolix.api.jabbanizer.JabbanizerConfig} object.
	 * @param httpMethod
	 *            a {@link com.belnolix.api.jabbanizer.http.HttpMethod} object.
	 * @param endpointTemplate
	 *            a {@link java.lang.String} object.
	 * @param endpoint
	 *            a {@link java.net.URI} object.
	 * @param responseType
	 *            a {@link java.lang.reflect.Type} object.
	 */
	protected Request(JabbanizerConfig config, HttpMethod httpMethod, String endpointTemplate, URI endpoint,
			Type responseType) {
		this.config = OvhObject.checkNotNull(config, "JabbanizerConfig is required");
		this.httpMethod = OvhObject.checkNotNull(httpMethod, "HttpMethod is required");
		this.endpointTemplate = OvhObject.checkNotNull(endpointTemplate, "Endpoint Template is required");
		this.endpoint = OvhObject.checkNotNull(endpoint, "URI Endpoint is required");
		// responseType is stored without the null check applied to the other arguments.
		this.responseType = responseType;
	}

	/**
	 * Creates the corresponding exception type depending on the http
	 * <code>statusCode</code>, setting <code>message</code> as the exception
	 * message and <code>response</code> as the complete response body.
	 *
	 * @param statusCode
	 *            the HTTP status code being returned by the response.
	 * @param response
	 *            the actual response body, if any
	 * @return <code>RequestFailedException</code> with the cause of the HTTP error,
	 *         never null.
	 */
	private RequestFailedException createException(int statusCode, String response) {
		// 401 maps to UnauthorizedException, 460 to ServiceExpiredException, and any other code to
		// RequestFailedException carrying the code; each gets the message and the raw body.
		String message = parseMessage(statusCode, response);
		RequestFailedException exception;
		switch (statusCode) {
		case HttpURLConnection.HTTP_UNAUTHORIZED:
			exception = new UnauthorizedException(message, response, this);
			break;

		case 460:
			exception = new ServiceExpiredException(message, response, this);
			break;

		default:
			exception = new RequestFailedException(statusCode, message, response, this);
			break;
		}
		return exception;
	}

	/**
	 * <p>parseMessage.</p>
	 *
	 * @param statusCode a int.
	 * @param response a {@link java.lang.String} object.
	 * @return a {@link java.lang.String} object.
	 */
	private String parseMessage(int statusCode, String response) {
		String message;
		// Any RuntimeException here, including ParseException from a body that is not JSON, falls
		// back to a built message.
		try {
			Response errorMessage = config.getParser().readValue(response, Response.class);
			OvhObject.checkNotNull(errorMessage.getMessage(), "Message Error is required");
			message = errorMessage.getMessage();
		} catch (RuntimeException e) {
			// The fallback holds the method, endpoint and status on one line, then the raw
			// response body.
			message = String.format("%s %s (Error Status %s)\n%s", httpMethod, endpoint, statusCode, response);
		}
		return message;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object object) {
		boolean equal = false;
		if (object != null && object instanceof Request<?>) {
			final Request<?> other = (Request<?>) object;
			// Compares method, endpoint, responseType, headers and body, the same fields hashCode
			// uses; config, endpointTemplate, fullBody and safeBody are ignored.
			equal = OvhObject.equal(other.httpMethod, httpMethod) && OvhObject.equal(other.endpoint, endpoint)
					&& OvhObject.equal(other.responseType, responseType) && OvhObject.equal(other.headers, headers)
					&& OvhObject.equal(other.body, body);
		}
		return equal;
	}

	/**
	 * <p>Getter for the field <code>body</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getBody() {
		return body;
	}

	/**
	 * <p>Getter for the field <code>endpoint</code>.</p>
	 *
	 * @return a {@link java.net.URI} object.
	 */
	public URI getEndpoint() {
		return endpoint;
	}

	/**
	 * <p>Getter for the field <code>endpointTemplate</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getEndpointTemplate() {
		return endpointTemplate;
	}

	/**
	 * <p>Getter for the field <code>fullBody</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getFullBody() {
		return fullBody;
	}

	/**
	 * <p>Getter for the field <code>headers</code>.</p>
	 *
	 * @return a {@link java.util.Map} object.
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * <p>Getter for the field <code>httpMethod</code>.</p>
	 *
	 * @return a {@link com.belnolix.api.jabbanizer.http.HttpMethod} object.
	 */
	public HttpMethod getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Checks the HTTP <code>statusCode</code> against 200 (inclusive) and 300
	 * (exclusive) values. If is not a successful request, the method will throw a
	 * {@link RequestFailedException}.
	 *
	 * @param responseBody
	 *            a raw {@link java.lang.String} object with the response from the
	 *            server, can be null.
	 * @param statusCode
	 *            a int code from the http status.
	 * @return a {@link T} object from the <code>responseBody</code>.
	 */
	public T getResponse(String responseBody, int statusCode) {
		// Only 200 to 299 parse as a result; 1xx, 3xx and everything above throw with the status
		// code.
		if (HttpURLConnection.HTTP_OK <= statusCode && statusCode < HttpURLConnection.HTTP_MULT_CHOICE) {
			return config.getParser().readValue(responseBody, responseType);
		}
		throw createException(statusCode, responseBody);
	}

	/**
	 * <p>Getter for the field <code>responseType</code>.</p>
	 *
	 * @return a {@link java.lang.reflect.Type} object.
	 */
	public Type getResponseType() {
		return responseType;
	}

	/**
	 * <p>Getter for the field <code>safeBody</code>.</p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getSafeBody() {
		return safeBody;
	}

	/**
	 * <p>hasBody.</p>
	 *
	 * @return a boolean.
	 */
	public boolean hasBody() {
		// True only after build() set a body; it decides whether a Content-Type header is sent.
		return body != null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return OvhObject.hashCode(httpMethod, endpoint, responseType, headers, body);
	}

	/**
	 * <p>Setter for the field <code>body</code>.</p>
	 *
	 * @param body
	 *            a {@link java.lang.String} object.
	 */
	protected void setBody(String body) {
		this.body = body;
	}

	/**
	 * <p>Setter for the field <code>fullBody</code>.</p>
	 *
	 * @param fullBody
	 *            a {@link java.lang.String} object.
	 */
	protected void setFullBody(String fullBody) {
		this.fullBody = fullBody;
	}

	/**
	 * Sets the headers of the current request.
	 *
	 * @param headers
	 *            a {@link java.util.Map} object.
	 */
	protected void setHeaders(Map<String, String> headers) {
		// The map is stored as given; until set, headers is an empty immutable map.
		this.headers = headers;
	}

	/**
	 * <p>Setter for the field <code>safeBody</code>.</p>
	 *
	 * @param safeBody
	 *            a {@link java.lang.String} object.
	 */
	protected void setSafeBody(String safeBody) {
		this.safeBody = safeBody;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Headers and body are left out, so session values, signatures and body contents are not
		// printed.
		return OvhObject.toStringHelper(this).add("httpMethod", httpMethod).add("endpoint", endpoint)
				.add("responseType", responseType).toString();
	}

}
