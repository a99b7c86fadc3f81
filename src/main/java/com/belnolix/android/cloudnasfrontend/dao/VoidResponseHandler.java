package com.belnolix.android.cloudnasfrontend.dao;

import org.apache.http.HttpResponse;

/**
 * Returns null whenever validateResponse returns normally. The body is left unread.
 */
public class VoidResponseHandler extends ValidatingResponseHandler<Void> {

	@Override
	public Void handleResponse(final HttpResponse response) {

		validateResponse(response);
		return null;
	}
}
