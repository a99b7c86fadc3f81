/*
 * Helpers for the Apache HTTP client: default connection parameters, an authentication
 * interceptor, a keep-alive policy, and checks that turn an HTTP error retained by
 * AndroidHttpClient into OvhWsException or DeletedAccountException. Both assertRetention variants
 * require the client in the config to be an AndroidHttpClient. A call should follow a request, so
 * that any retained error refers to it.
 */
package com.belnolix.android.cloudnasfrontend.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.dao.RackSpaceVersion;
import com.belnolix.android.cloudnasfrontend.exceptions.AndroidHttpClientException;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.webservice.AndroidHttpClient;
import com.belnolix.android.cloudnasfrontend.webservice.SolveliaRequestInterceptor;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.ws.api.OvhWsException;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class HttpUtils {

	/**
	 * Throws only when a retained error has a positive response code and an underlying exception.
	 * Otherwise it returns silently.
	 */
	public static void assertRetention(final JabbanizerConfig config) throws OvhWsException {
		final AndroidHttpClientException retentionException = ((AndroidHttpClient) config.getHttpClient()).getRetentionException();
		if (retentionException != null && retentionException.getResponseCode() > 0 && retentionException.getResponseException() != null) {
			if (retentionException.getResponseMessage() != null) {
				// The server's response message is preferred, and the underlying exception's
				// message is used only when the server sent none.
				throw new OvhWsException(retentionException.getResponseCode(), retentionException.getResponseMessage());
			} else {
				throw new OvhWsException(retentionException.getResponseCode(), retentionException.getResponseException().getMessage());
			}
		}

	}

	/**
	 * Checks the retained error only when the call produced no result. A non-null result is
	 * accepted even if an error is still retained.
	 */
	public static void assertRetention(final JabbanizerConfig config, final Object result) throws DeletedAccountException, OvhWsException {
		if (result == null) {
			final AndroidHttpClientException retentionException = ((AndroidHttpClient) config.getHttpClient()).getRetentionException();

			if (retentionException != null && retentionException.getResponseCode() > 0 && retentionException.getResponseException() != null) {
				if (retentionException.getResponseMessage() != null) {
					// A deleted-account body takes precedence over the generic error, so callers
					// can handle account removal separately.
					if (isDeleted(retentionException.getResponseMessage())) {
						throw new DeletedAccountException();
					}
					throw new OvhWsException(retentionException.getResponseCode(), retentionException.getResponseMessage());
				} else {
					throw new OvhWsException(retentionException.getResponseCode(), retentionException.getResponseException().getMessage());
				}
			}
		}
	}

	/**
	 * Builds fresh HTTP/1.1 parameters for a client: UTF-8 content, expect-continue, no Nagle
	 * delay, a 4096-byte socket buffer, 15-second connect and read timeouts, stale-connection
	 * checks, and a 10-second wait for a pooled connection.
	 */
	public static HttpParams createDefaultHttpParams() {
		final HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		String specification = RackSpaceVersion.getSpecification();
		if (specification == null) {
			specification = "UNAVAILABLE";
		}
		// With no specification available, the agent is "SolveLia/UNAVAILABLE".
		HttpProtocolParams.setUserAgent(params, "SolveLia/" + specification);
		// With expect-continue, a request with a body waits for the server's 100 response before
		// sending that body.
		HttpProtocolParams.setUseExpectContinue(params, true);
		// Sets the same version a second time. Removing only this line changes nothing.
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(params, "UTF-8");
		HttpConnectionParams.setTcpNoDelay(params, true);
		HttpConnectionParams.setSocketBufferSize(params, 4096);
		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		final int timeoutConnection = 15000;
		HttpConnectionParams.setConnectionTimeout(params, timeoutConnection);
		// Set the socket timeout in milliseconds, which is the timeout for
		// waiting for data.
		final int timeoutSocket = 15000;
		HttpConnectionParams.setSoTimeout(params, timeoutSocket);
		// A pooled connection is checked before reuse, so one closed by the server is not handed
		// out.
		HttpConnectionParams.setStaleCheckingEnabled(params, true);

		// Set the timeout in milliseconds used when retrieving a
		// org.apache.http.conn.ManagedClientConnection from the
		// org.apache.http.conn.ClientConnectionManager. The default value is
		// zero, that means the timeout is not used.
		final long connManagerTimeout = 10000L;
		ConnManagerParams.setTimeout(params, connManagerTimeout);

		return params;
	}

	/**
	 * True only for a JSON body whose error is invalid_token and whose error_description is
	 * deleted, for example {"error":"invalid_token","error_description":"deleted"}. A non-text
	 * field makes textValue return null, so the comparison fails.
	 */
	private static boolean isDeleted(final String json) {
		try {
			final ObjectMapper mapper = new ObjectMapper();
			final JsonNode root = mapper.readTree(json);
			if (root.has("error") && root.has("error_description") && "invalid_token".equals(root.get("error").textValue())
					&& "deleted".equals(root.get("error_description").textValue())) {
				return true;
			}
		} catch (final JsonProcessingException e) {
			Log.e("solveLia", "io error when checking error response code / error response description", e);
		}catch (final IOException e) {
			Log.e("solveLia", "io error when checking error response code / error response description", e);
		}
		return false;
	}

	/**
	 * Removing the old interceptor first keeps exactly one interceptor of this class, so a new
	 * session replaces the previous one instead of being added next to it.
	 */
	public static void setAuthentication(final AbstractHttpClient httpClient, final String sessionId, final String projectId) {
		httpClient.removeRequestInterceptorByClass( SolveliaRequestInterceptor.class);
		httpClient.addRequestInterceptor(new SolveliaRequestInterceptor(sessionId, projectId));
	}

	public static void setKeepAliveStrategy(final AbstractHttpClient httpClient) {
		httpClient.setKeepAliveStrategy(new DefaultConnectionKeepAliveStrategy() {
			@Override
			public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
				long duration = super.getKeepAliveDuration(response, context);
				// -1 means the response gave no keep-alive timeout, so such connections are kept
				// for 30 000 ms instead.
				if (duration == -1) {
					duration = 30 * 1000;
				}
				return duration;
			}

		});
	}
}
