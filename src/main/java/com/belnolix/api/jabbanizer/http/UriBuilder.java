package com.belnolix.api.jabbanizer.http;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds a request URI from a base URL, a path template, path values and query parameters.
 * Path values and query parameters are form-encoded in UTF-8 (a '/' in a path value becomes %2F,
 * a space becomes %20 in a path value and '+' in a query parameter).
 */
public class UriBuilder {

	private static final Pattern VARIABLE = Pattern.compile("\\{[^/{}]*\\}");

	private String url;
	private final StringBuilder query = new StringBuilder();

	private UriBuilder(String url) {
		this.url = url;
	}

	public static UriBuilder fromUrl(String url) {
		return new UriBuilder(url);
	}

	private static String encode(Object value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Replaces the scheme, host and port of the URL with the given root URL (for example
	 * http://127.0.0.1:8080); the path of the URL is kept after the root's own path. A null root
	 * keeps the URL as it is.
	 */
	public UriBuilder host(String root) {
		if (root != null) {
			URI current = URI.create(url);
			String path = current.getRawPath() == null ? "" : current.getRawPath();
			String base = root.endsWith("/") ? root.substring(0, root.length() - 1) : root;
			url = base + path;
		}
		return this;
	}

	/**
	 * Appends the path template to the URL.
	 */
	public UriBuilder path(String path) {
		if (url.endsWith("/") && path.startsWith("/")) {
			url = url + path.substring(1);
		} else if (!url.endsWith("/") && !path.startsWith("/")) {
			url = url + "/" + path;
		} else {
			url = url + path;
		}
		return this;
	}

	/**
	 * Fills the {name} placeholders of the URL with the values, in order.
	 */
	public UriBuilder pathParam(Object... values) {
		for (Object value : values) {
			Matcher matcher = VARIABLE.matcher(url);
			if (!matcher.find()) {
				throw new IllegalArgumentException("No placeholder left in " + url + " for " + value);
			}
			url = url.substring(0, matcher.start()) + encode(value).replace("+", "%20") + url.substring(matcher.end());
		}
		return this;
	}

	public UriBuilder queryParam(String name, Object value) {
		query.append(query.length() == 0 ? '?' : '&').append(encode(name)).append('=').append(encode(value));
		return this;
	}

	public URI build() {
		return URI.create(url + query);
	}

}
