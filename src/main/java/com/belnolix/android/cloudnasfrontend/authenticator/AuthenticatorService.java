package com.belnolix.android.cloudnasfrontend.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Bound by the system's AccountManager for the "com.solvelia.v1" accounts (manifest: intent
 * action android.accounts.AccountAuthenticator, meta-data @xml/authenticator).
 */
public class AuthenticatorService extends Service {

	private AccountAuthenticator authenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		authenticator = new AccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return authenticator.getIBinder();
	}
}
