/*
 * Runs the inherited response validation and returns null, for requests whose body is not needed.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class VoidResponseHandler extends ValidatingResponseHandler<Void> {

	@Override
	public Void handleResponse(final HttpResponse response) throws IOException {

		validateResponse(response);
		return null;
	}
}
