/*
 * Jackson 1 maps the token endpoint's JSON onto this class by way of the snake_case names in the
 * annotations. Any key not listed is dropped rather than failing the parse.
 */
package com.belnolix.android.cloudnasfrontend.pojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * Body of the OAuth token endpoint: the tokens on success, error and description otherwise.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Token {

	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("refresh_token")
	private String refreshToken;
	@JsonProperty("token_type")
	private String tokenType;
	/**
	 * An int that stays 0 when the body has no expires_in key.
	 */
	@JsonProperty("expires_in")
	private int expiresIn;
	/**
	 * Error, description and message have getters only; Jackson fills these private fields through
	 * the annotations.
	 */
	@JsonProperty("error")
	private String error;
	@JsonProperty("error_description")
	private String errorDescription;
	@JsonProperty("message")
	private String message;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getTokenType() {
		return tokenType;
	}

	public void setTokenType(String tokenType) {
		this.tokenType = tokenType;
	}

	public int getExpiresIn() {
		return expiresIn;
	}

	public void setExpiresIn(int expiresIn) {
		this.expiresIn = expiresIn;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getMessage() {
		return message;
	}

	@Override
	public String toString() {
		// Leaves out both tokens, so logging a Token never prints the access or refresh token.
		return "Token [tokenType=" + tokenType + ", expiresIn=" + expiresIn + ", error=" + error + "]";
	}
}
