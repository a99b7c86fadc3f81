/*
 * Singleton HTTP client whose user agent Guice sets, at injection, from the value bound under the
 * name "UserAgent".
 */
package com.belnolix.android.cloudnasfrontend.webservice;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

@Singleton
public class HttpClientProxy extends AndroidHttpClient {
	
	@Override
	@Inject
	public void setUserAgent(@Named("UserAgent") String userAgent) {
		super.setUserAgent(userAgent);
	}
	
 
}
