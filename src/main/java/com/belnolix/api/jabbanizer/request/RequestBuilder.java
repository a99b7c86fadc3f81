package com.belnolix.api.jabbanizer.request;

import com.google.common.base.Strings;
import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.auth.CredentialProvider;
import com.belnolix.api.jabbanizer.auth.RequestSigner;
import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.base.ToStringHelper;
import com.belnolix.api.jabbanizer.exception.OvhApiException;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.http.UriBuilder;
import com.belnolix.ws.api.auth.AuthProvider;

import java.lang.reflect.Type;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Mutable builder: each setter returns this, and build() reads the collected state into one
 * Request.
 */
public class RequestBuilder {

	/** Constant <code>APPLICATION_JSON_TYPE="application/json"</code> */
	private static final String APPLICATION_JSON_TYPE = "application/json";
	/** Constant <code>SESSION_ID_HEADER="X-OVH-SESSION"</code> */
	private static final String SESSION_ID_HEADER = "X-OVH-SESSION";

	private static final TimeZone tz = TimeZone.getTimeZone("GMT");
	private static final RequestSigner REQUEST_SIGNER = new RequestSigner();

	private Object body;
	private String sessionId;

	/** Constant <code>REGEX_TO_SAFE_BODY="(password|psk|adminPassword|code)=[^,}]*"</code> */
	private final String REGEX_TO_SAFE_BODY = "(password|psk|adminPassword|code)=[^,}]*";
	/**
	 * Insertion order is kept, so the serialized body lists fields in the order body() and
	 * password() were called.
	 */
	private final Map<String, Object> bodyValues = new LinkedHashMap<>();
	private final ToStringHelper safeBodyHelper = OvhObject.toStringHelper("");

	private final JabbanizerConfig config;
	private final String endpointTemplate;
	private final HttpMethod httpMethod;
	private final Type responseType;

	private final UriBuilder uriBuilder;

	/**
	 * <p>Constructor for RequestBuilder.</p>
	 *
	 * @param config a {@link com.belnolix.api.jabbanizer.JabbanizerConfig} object.
	 * @param urlScheme a HTTP(S) url scheme to use.
	 * @param endpointTemplate a {@link java.lang.String} object.
	 * @param httpMethod a {@link com.belnolix.api.jabbanizer.http.HttpMethod} object.
	 * @param responseType a {@link java.lang.reflect.Type} object.
	 */
	public RequestBuilder(JabbanizerConfig config, String urlScheme, String endpointTemplate, HttpMethod httpMethod,
			Type responseType) {
		this.config = config;
		this.endpointTemplate = endpointTemplate;
		this.httpMethod = httpMethod;
		this.responseType = responseType;

		// The URI is built only in build(), so param and pathParam calls made before then take
		// effect.
		this.uriBuilder = UriBuilder.fromUrl(urlScheme).host(config.getHost()).path(endpointTemplate);
	}

	private void buildHeaders(final Request<?> request) {
		Map<String, String> headers = new HashMap<>();
		headers.put("Accept", APPLICATION_JSON_TYPE);
	// Content-Type is sent only with a body; requests without one get Accept alone.
	if (request.hasBody()) {
		headers.put("Content-Type", APPLICATION_JSON_TYPE + ";charset=utf-8");
	}

	// Credential headers go in last, so they replace any header of the same name set above.
	headers.putAll(getCredentialHeaders(request));

	request.setHeaders(headers);
	}

	private String convertBody(final Object body) {
		return config.getParser().writeValue(body);
	}

	/**
	 * An AbstractModel becomes an ordered map of its _getValues, with nested model values
	 * converted the same way; any other value, including a list of models, is returned unchanged.
	 */
	private Object convertModel(final Object value) {
		Object result = value;
		if (value instanceof AbstractModel) {
			Map<String, Object> values = new LinkedHashMap<>();
			for (Map.Entry<String, Object> entry : ((AbstractModel) value)._getValues().entrySet()) {
				values.put(entry.getKey(), convertModel(entry.getValue()));
			}
			result = values;
		}

		return result;
	}

	private Object convertModels(final Map<String, Object> parameters) {
		Map<String, Object> result = new LinkedHashMap<>();

		for (Map.Entry<String, Object> parameter : parameters.entrySet()) {
			result.put(parameter.getKey(), convertModel(parameter.getValue()));
		}

		return result;
	}

	private Map<String, String> getCredentialHeaders(final Request<?> request) {
		final AuthProvider authProvider = config.getAuthProvider();
		final CredentialProvider credentialProvider = config.getCredentialProvider();

		// Only one identification may be used: both providers together, or a session id with
		// either provider, throw.
		if (authProvider != null && credentialProvider != null) {
			throw new OvhApiException("You can not use both identifications at the same time : pick between AuthProvider or CredentialProvider");
		}

		if (this.sessionId != null && (authProvider != null || credentialProvider != null)) {
			throw new OvhApiException("You can not use both identifications at the same time : pick between AuthProvider or SessionId");
		}

		// The session comes from the AuthProvider when one is set, otherwise from session().
		final String sessionId = getSessionId(authProvider);

		// A session header wins; otherwise a CredentialProvider signs method, endpoint and body;
		// with neither, no auth headers are sent.
		if (sessionId != null) {
			return Collections.singletonMap(SESSION_ID_HEADER, sessionId);
		} else if (credentialProvider != null) {
			return REQUEST_SIGNER.getSigningHeaders(credentialProvider, request.getHttpMethod(), request.getEndpoint(),
					request.getBody());
		}

		return Collections.emptyMap();
	}

	private String getSessionId(final AuthProvider authProvider) {
		return authProvider != null ? authProvider.getSessionId() : sessionId;
	}

	/**
	 * <p>body.</p>
	 *
	 * @param body a {@link java.lang.Object} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder body(Object body) {
		this.body = body;
		return this;
	}

	/**
	 * <p>body.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.Object} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder body(String name, Object value) {
		// Null values are skipped, so the field is left out rather than sent as JSON null.
		if (value != null) {
			bodyValues.put(name, value);
			safeBodyHelper.add(name, value);
		}
		return this;
	}

	/**
	 * <p>build.</p>
	 *
	 * @param <T> a T class.
	 * @return a {@link com.belnolix.api.jabbanizer.request.Request} object.
	 */
	public <T> Request<T> build() {
		Request<T> req = new Request<T>(config, httpMethod, endpointTemplate, uriBuilder.build(), responseType);

	// A whole-object body takes precedence; named values from body(name, value) and password() are
	// then ignored.
	if (body != null) {
			req.setBody(convertBody(convertModel(body)));
			req.setFullBody(convertBody(body));
			String safeBody = String.valueOf(body);

		if (!Strings.isNullOrEmpty(safeBody)) {
				// Masks values of secret keys in the object's toString form before it is kept as
				// safeBody.
				safeBody = safeBody.replaceAll(REGEX_TO_SAFE_BODY,
						"$1=********");
		}
			req.setSafeBody(safeBody);
		} else if (!bodyValues.isEmpty()) {
			req.setBody(convertBody(convertModels(bodyValues)));
			req.setFullBody(convertBody(bodyValues));
			// Here masking comes from safeBodyHelper, where password() entries were added through
			// addPassword.
			req.setSafeBody(safeBodyHelper.toString());
		}

		// Headers are built after the body is set, because Content-Type and signing both read it.
		buildHeaders(req);

	return req;
	}

	/**
	 * <p>param.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.Object} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder param(String name, Object value) {
		if (value != null) {
			uriBuilder.queryParam(name, value);
		}

		return this;
	}

	/**
	 * <p>param.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.util.Date} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder param(String name, Date value) {
		if (value != null) {
			// Query dates use GMT with a literal Z suffix; a new SimpleDateFormat per call keeps
			// the non-thread-safe formatter unshared.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			df.setTimeZone(tz);
			String strDate = df.format(value);
			uriBuilder.queryParam(name, strDate);
		}

		return this;
	}

	/**
	 * <p>password.</p>
	 *
	 * @param name a {@link java.lang.String} object.
	 * @param value a {@link java.lang.Object} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder password(String name, Object value) {
		if (value != null) {
			bodyValues.put(name, value);
			safeBodyHelper.addPassword(name, value);
		}
		return this;
	}

	/**
	 * <p>pathParam.</p>
	 *
	 * @param values a {@link java.lang.Object} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder pathParam(Object... values) {
		List<Object> list = new ArrayList<>();

		for (Object value : values) {
			if (value instanceof Date) {
				// Path dates are day-only and use the JVM default time zone, unlike query dates,
				// which use GMT.
				DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				value = df.format((Date) value);
			}

			list.add(value);
		}

		// Values are passed on in the order given; anything other than a Date is passed unchanged.
		uriBuilder.pathParam(list.toArray());
		return this;
	}

	/**
	 * <p>session.</p>
	 *
	 * @param sessionId a {@link java.lang.String} object.
	 * @return a {@link com.belnolix.api.jabbanizer.request.RequestBuilder} object.
	 */
	public RequestBuilder session(String sessionId) {
		// Cannot be combined with an AuthProvider or CredentialProvider; the conflict is detected
		// only when build() adds the headers.
		this.sessionId = sessionId;
		return this;
	}

}
