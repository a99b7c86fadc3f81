package com.belnolix.android.cloudnasfrontend.dao;

import com.belnolix.android.cloudnasfrontend.exceptions.DaoException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ResponseHandler;

/**
 * Response handler that refuses every status outside 2xx with a DaoException carrying the status
 * and its reason phrase.
 */
public abstract class ValidatingResponseHandler<T> implements ResponseHandler<T> {

	protected void validateResponse(final HttpResponse response) throws DaoException {
		final StatusLine statusLine = response.getStatusLine();
		final int statusCode = statusLine.getStatusCode();
		if (statusCode < 200 || statusCode >= 300) {
			throw new DaoException("Unexpected response", statusCode, statusLine.getReasonPhrase());
		}
	}
}
