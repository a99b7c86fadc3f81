package com.belnolix.ws.api.auth;

/**
 * Gives the session id sent with each API request.
 */
public interface AuthProvider {

	String getSessionId();

}
