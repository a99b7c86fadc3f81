package com.belnolix.android.cloudnasfrontend.authenticator;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.dao.ConnectionManager;
import com.belnolix.android.cloudnasfrontend.exceptions.RevokationException;
import com.belnolix.android.cloudnasfrontend.pojo.Solvelia;

/**
 * The Android account of type "com.solvelia.v1" of the signed-in user. Its auth token is the
 * account's Solvelia as JSON (tokens, storage endpoint and credentials), as SolveliaPhotoUploadExecutor
 * reads it with blockingGetAuthToken.
 */
public final class Authenticator {

	public static final String ACCOUNT_TYPE = "com.solvelia.v1";
	public static final String AUTH_TOKEN_TYPE = ACCOUNT_TYPE;

	private Authenticator() {
	}

	/**
	 * Adds the account on login (or keeps the existing one) and stores the Solvelia JSON as its
	 * auth token.
	 */
	public static void addAccount(Context context, String login, String solvelia) {
		final AccountManager accountManager = AccountManager.get(context);
		final Account account = new Account(login, ACCOUNT_TYPE);
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setAuthToken(account, AUTH_TOKEN_TYPE, solvelia);
	}

	/**
	 * Refreshes the OAuth tokens with the account's refresh token, stores the new Solvelia and
	 * returns it as JSON. When the refresh token is revoked, or there is nothing to refresh, the
	 * account is removed and null is returned; on another failure the stored Solvelia is returned
	 * unchanged.
	 */
	public static String invalidateTokenAndRefresh(Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		final Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE);
		if (accounts == null || accounts.length == 0) {
			return null;
		}
		final String stored = accountManager.peekAuthToken(accounts[0], AUTH_TOKEN_TYPE);
		if (stored == null) {
			removeAccount(context);
			return null;
		}
		try {
			final ObjectMapper mapper = new ObjectMapper();
			final Solvelia solvelia = mapper.readValue(stored, Solvelia.class);
			final Solvelia refreshed = ConnectionManager.getInstance(context).doRefreshTokens(solvelia,
					solvelia.getRefreshToken());
			final String json = mapper.writeValueAsString(refreshed);
			accountManager.invalidateAuthToken(ACCOUNT_TYPE, stored);
			accountManager.setAuthToken(accounts[0], AUTH_TOKEN_TYPE, json);
			return json;
		} catch (Exception e) {
			Log.e("solveLia", "Token refresh failed", e);
			if (e instanceof RevokationException) {
				removeAccount(context);
				return null;
			}
			return stored;
		}
	}

	/**
	 * Removes the "com.solvelia.v1" accounts of the device.
	 */
	public static void removeAccount(Context context) {
		final AccountManager accountManager = AccountManager.get(context);
		for (Account account : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
			accountManager.removeAccount(account, null, null);
		}
	}
}
