/*
 * Builds the authentication headers for an API request from a CredentialProvider.
 * getSigningHeaders always sets the application-key header; only when a consumer key exists does
 * it join secret, consumer key, method name, URI, body and timestamp with "+", hash that text as
 * UTF-8 with SHA-1 and add signature, consumer and timestamp headers.
 */
package com.belnolix.api.jabbanizer.auth;

import com.belnolix.api.jabbanizer.base.OvhObject;
import com.belnolix.api.jabbanizer.exception.OvhApiException;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.ws.api.base.Hex;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSigner {

	private static final String ALGORITHM = "SHA-1";
	private static final String APP_KEY_HEADER = "X-Ovh-Application";
	private static final String CONSUMER_HEADER = "X-Ovh-Consumer";
	private static final String SIGN_HEADER = "X-Ovh-Signature";
	private static final String TIMESTAMP_HEADER = "X-Ovh-Timestamp";

	private static final Logger LOG = LoggerFactory.getLogger(RequestSigner.class);

	/**
	 * A null body counts as empty, e.g. secret "s", consumer "c", GET, URI "/me", no body,
	 * timestamp 10 gives "s+c+GET+/me++10".
	 */
	private String getDataToDigest(CredentialProvider credentials, HttpMethod method, URI uri, String body) {
		if (body == null) {
			body = "";
		}

		List<String> toSign = new ArrayList<String>();
		toSign.add(credentials.getApplicationSecret());
		toSign.add(credentials.getConsumerKey());
		toSign.add(method.name());
		toSign.add(uri.toString());
		toSign.add(body);
		toSign.add(String.valueOf(credentials.getTimestamp()));

		return join(toSign, "+");
	}

	private String getSignature(String data) {
		String signature = null;

		try {
			// Both checked exceptions are rethrown as OvhApiException, so callers never see a null
			// signature.
			byte[] digest = MessageDigest.getInstance(ALGORITHM).digest(data.getBytes("UTF-8"));
			signature = "$1$" + Hex.encode(digest);
		} catch (UnsupportedEncodingException e) {
			throw new OvhApiException("Could not sign request", e);
		} catch (NoSuchAlgorithmException e) {
			throw new OvhApiException("Could not sign request", e);
		}

		return signature;
	}

	/**
	 * Puts the separator only between items, so a single item comes back alone and an empty list
	 * gives "".
	 */
	private String join(final List<String> strings, final String separator) {
		final Iterator<String> iter = strings.iterator();
		final StringBuilder buffer = new StringBuilder();

		if (iter.hasNext()) {
			buffer.append(iter.next());
		}

		while (iter.hasNext()) {
			buffer.append(separator).append(iter.next());
		}

		return buffer.toString();
	}

	/**
	 * Returns a Map of HTTP headers needed to sign a request to the API
	 * 
	 * @param credentials
	 *          the CredentialProvider instance used to get the different crendentials information
	 * @param method
	 *          the HTTP Method of the request
	 * @param url
	 *          the API URL requested
	 * @param body
	 *          the content of the request's body
	 * 
	 * @return the signing headers
	 */
	public Map<String, String> getSigningHeaders(CredentialProvider credentials, HttpMethod method, URI url, String body) {
		Map<String, String> headers = new HashMap<String, String>();

		// A missing application key makes checkNotNull fail here, before any signing work.
		headers.put(APP_KEY_HEADER, OvhObject.checkNotNull(credentials.getApplicationKey(), "ApplicationKey is required"));

		// Without a consumer key the map holds only the application-key header and the request
		// goes unsigned.
		if (credentials.getConsumerKey() != null) {
			// Calculate the signature
			String toSign = getDataToDigest(credentials, method, url, body);

			String signature = getSignature(toSign);
			LOG.debug("Resulting signature : {}", signature);

			headers.put(SIGN_HEADER, signature);
			headers.put(CONSUMER_HEADER, credentials.getConsumerKey());
			// The timestamp is read from the provider a second time, so the provider must return
			// the same value it gave for the digest, or the header will not match the signature.
			headers.put(TIMESTAMP_HEADER, String.valueOf(credentials.getTimestamp()));
		}

		return headers;
	}
}
