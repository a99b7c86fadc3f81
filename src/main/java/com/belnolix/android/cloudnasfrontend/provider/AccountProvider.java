/*
 * Gives Guice and crash reports the current account e-mail, read from the injected connection on
 * each get call.
 */
package com.belnolix.android.cloudnasfrontend.provider;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.belnolix.android.crashreport.ReportData;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;

/**
 * Supplies the e-mail of the current account.
 *
 */
public class AccountProvider extends ReportData.ValueProvider implements Provider<String> {

	@Inject
	private DaoConnection webDavConnection;

	@Inject
	public AccountProvider() {
	}

	@Override
	public String get() {
		// The field is injected by Guice, so calling get before injection throws.
		return this.webDavConnection.getEmail();
	}

}
