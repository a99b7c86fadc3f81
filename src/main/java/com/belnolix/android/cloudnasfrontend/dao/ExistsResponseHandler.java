/*
 * Maps an HTTP response to an existence flag: any status below 300 means present, 404 means
 * absent, and anything else, such as 301 or 500, throws DaoException carrying the code and reason.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import com.belnolix.android.cloudnasfrontend.exceptions.DaoException;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;

public class ExistsResponseHandler extends ValidatingResponseHandler<Boolean> {

	@Override
	public Boolean handleResponse(HttpResponse response) throws DaoException {
		final StatusLine statusLine = response.getStatusLine();
		final int statusCode = statusLine.getStatusCode();
		if (statusCode < 300) {
			return true;
		}
		if (statusCode == 404) {
			return false;
		}
		throw new DaoException("Unexpected response", statusCode, statusLine.getReasonPhrase());
	}

}
