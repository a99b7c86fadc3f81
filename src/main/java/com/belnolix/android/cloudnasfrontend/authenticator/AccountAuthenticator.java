/*
 * Answers the AccountManager's requests for this account type. Adding an account, updating
 * credentials and asking for a token with none stored all return a bundle whose intent opens
 * LoginActivity and carries the caller's response. A token request with a stored token is answered
 * directly, with no network call. Feature checks always answer false, and editing properties
 * throws.
 */
package com.belnolix.android.cloudnasfrontend.authenticator;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belnolix.android.cloudnasfrontend.activities.login.LoginActivity;

/**
 * The system side of the "com.solvelia.v1" accounts: a new account is made by signing in, and the
 * auth token is the one stored at sign-in (see Authenticator).
 */
public class AccountAuthenticator extends AbstractAccountAuthenticator {

	private final Context context;

	public AccountAuthenticator(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options) {
		return loginIntent(response);
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		// peekAuthToken only reads the token stored for this account and type; it never refreshes
		// it, so null here means the user must sign in.
		final String token = AccountManager.get(context).peekAuthToken(account, authTokenType);
		if (token == null) {
			return loginIntent(response);
		}
		final Bundle result = new Bundle();
		// Name, type and token keys form the result the AccountManager passes back to the caller
		// of getAuthToken.
		result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
		result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
		result.putString(AccountManager.KEY_AUTHTOKEN, token);
		return result;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Any request to edit the account type's properties ends in this exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// The label shown for a token type is the type string itself.
		return authTokenType;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle options) {
		return loginIntent(response);
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		final Bundle result = new Bundle();
		// False whatever the features asked, so no account reports having any feature.
		result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
		return result;
	}

	private Bundle loginIntent(AccountAuthenticatorResponse response) {
		final Intent intent = new Intent(context, LoginActivity.class);
		// The response goes inside the intent so that the started activity can report its result
		// to the AccountManager caller.
		intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AccountManager.KEY_INTENT, intent);
		return bundle;
	}
}
