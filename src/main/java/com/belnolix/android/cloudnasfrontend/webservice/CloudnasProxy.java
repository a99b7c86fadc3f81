package com.belnolix.android.cloudnasfrontend.webservice;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvelia.api.AccountApi;
import com.solvelia.api.AgreementApi;
import com.solvelia.api.model.account.Account;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.Credentials;
import com.solvelia.api.model.solvelia.SolveliaAgreements;
import com.solvelia.api.model.solvelia.PublicationModeEnum;
import com.solvelia.api.model.solvelia.PublicationTtlEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.solvelia.api.model.solvelia.Usage;
import com.belnolix.android.crypto.Crypto;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.exceptions.RevokationException;
import com.belnolix.android.cloudnasfrontend.pojo.Token;
import com.belnolix.android.cloudnasfrontend.utils.HttpUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;
import com.belnolix.android.errors.AppException;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.ws.api.OvhWsException;
import com.belnolix.ws.api.OvhWsException.Type;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * This class proxies solvelia authentication webservice
 * Provides the main methods wrapping token injection and request to cloudnas webservice.
 * Authentication is transparent for user of this class
 * 
 */
@Singleton
public class CloudnasProxy {

	private final JabbanizerConfig config;
	private final AccountApi accountApi;
	private final AgreementApi agreementApi;
	private final DefaultHttpClient httpclient;
	private Token token;

	/**
	 * Constructor - use guice for dependency injection
	 * 
	 * @param jabbanizerConfig
	 */
	@Inject
	public CloudnasProxy(final JabbanizerConfig jabbanizerConfig) {
		this.config = jabbanizerConfig;
		this.accountApi = new AccountApi(config);
		this.agreementApi = new AgreementApi(config);

		// The cast requires config's client to be an AndroidHttpClient. Authorization, retry and
		// keep-alive settings below are applied to this client taken from config.
		this.httpclient = ((AndroidHttpClient) config.getHttpClient()).getApacheHttpclient();
		Log.d("solveLia", "Cloudnas Proxy has jabbanizer config = " + jabbanizerConfig);
	}

	/**
	 * Maps an OAuth error code to an exception type. Any unknown or null code falls back to
	 * LoginFailed. The map is rebuilt on every call.
	 */
	private OvhWsException.Type getTranslatedErrorId(final String errorId) {
		final Map<String, OvhWsException.Type> errors = new HashMap<String, OvhWsException.Type>();

		errors.put("invalid_request", Type.InvalidArgument);
		errors.put("invalid_client", Type.LoginFailed);
		errors.put("invalid_grant", Type.InvalidArgument);
		errors.put("unauthorized_client", Type.InvalidArgument);
		errors.put("unsupported_grant_type", Type.InvalidArgument);
		errors.put("invalid_scope", Type.InvalidArgument);

		if (errors.get(errorId) != null) {
			return errors.get(errorId);
		} else {
			// Default value
			return OvhWsException.Type.LoginFailed;
		}
	}

	/**
	 * Post activation webservice call to activate account
	 */
	public final void activate() throws OvhWsException {
		// Every authenticated call begins by reinstalling the header from the stored token. init,
		// refreshToken or setToken must have run first, because restoreToken dereferences the
		// token.
		this.restoreToken(token);
		this.accountApi.activate().post();
	}

	/**
	 * Post a creation/publication webservice call to create a link for a share
	 * with given path and description.
	 * Wraps the auth token
	 *
	 * @param path
	 *            : solvelia path of the file/directory to publish
	 * @param publicationTtlEnum
	 *            : the publication duration
	 * @param publicationTypeEnum
	 *            : the publication type (file or directory)
	 * @param description
	 *            : name of the publication
	 * @param publicationUrl
	 * @return the created link
	 * @throws DeletedAccountException
	 *             the deleted account exception
	 * @throws OvhWsException
	 */
	public final Link creationPublication(final String path, final PublicationTtlEnum publicationTtlEnum,
			final PublicationTypeEnum publicationTypeEnum, final String description, final String publicationUrl)
			throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		Log.d("solveLia", "USED TOKEN IS ACCESS");
		Log.d("solveLia", "USED TOKEN IS REFRESH");
		// The publication mode is always RO; callers cannot choose it.
		final Link link = accountApi.links().post(path, publicationTtlEnum, PublicationModeEnum.RO, // Defining
																									// RO
																									// mode
																									// by
																									// default
				publicationTypeEnum, description, publicationUrl);
		HttpUtils.assertRetention(config, link);
		return link;
	}

	/**
	 * Delete a publication for which uuid is given
	 * 
	 * @param uuid
	 */
	public final void deletePublication(final String uuid) throws OvhWsException {
		this.restoreToken(token);
		this.accountApi.links().uri(uuid).delete();
	}

	/**
	 * /account webservice call. Wraps authentication header with token.
	 * 
	 * @return Account data
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final Account getAccount() throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final Account account = accountApi.get();
		HttpUtils.assertRetention(config, account);
		return account;
	}

	/**
	 * Get solvelia agreements webservices
	 * 
	 * @return solvelia agreements content
	 * @throws DeletedAccountException
	 * @throws OvhWsException
	 */
	public final SolveliaAgreements getAgreement() throws DeletedAccountException, OvhWsException {
		// No restoreToken here, so this call does not need a stored token.
		final SolveliaAgreements solveliaAgreements = agreementApi.get();
		HttpUtils.assertRetention(config, solveliaAgreements);
		return solveliaAgreements;
	}

	/**
	 * Credentials webservice call. Wraps authentication header with token.
	 * 
	 * @return credentials data
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final Credentials getCredentials() throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final Credentials credentials = accountApi.credentials().get();
		HttpUtils.assertRetention(config, credentials);
		return credentials;
	}

	/**
	 * Links webservice call. Wraps authentication header with token.
	 * 
	 * @return lists of links
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final List<Link> getLinks() throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final List<Link> list = this.accountApi.getAllLinks().query();
		HttpUtils.assertRetention(config, list);
		return list;
	}

	/**
	 * Get the link data for given solvelia path
	 * 
	 * @param path
	 *            : solvelia path (file or dir)
	 * @return the share link
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final Link getPublication(final String path) throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final Link link = accountApi.links().uri(path).get();

		HttpUtils.assertRetention(config, link);
		return link;
	}

	/**
	 * Usage webservice call. Wraps authentication header with token.
	 * 
	 * @return usage data
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final Usage getUsage() throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final Usage usage = accountApi.usage().get();
		HttpUtils.assertRetention(config, usage);
		return usage;
	}

	/**
	 * WebAppToken webservice call. Wraps authentication header with token.
	 * 
	 * @return WebAppToken content
	 * @throws OvhWsException
	 * @throws DeletedAccountException
	 */
	public final String getWebAppToken() throws DeletedAccountException, OvhWsException {
		this.restoreToken(token);
		final String webAppToken = accountApi.webappToken().get();
		HttpUtils.assertRetention(config, webAppToken);
		return webAppToken;
	}

	/**
	 * Method to authenticate with oauth
	 * 
	 * @param username
	 *            username oauth
	 * @param password
	 *            password oauth
	 * @return An important token for every other HTTP request
	 */
	@SneakyThrows
	public final Token init(final String username, final String password) throws IOException, ParseException {
		Log.d("solveLia", "CloudnasProxy Init with " + username);
		// The response body decides success: the HTTP status code is never inspected.
		final HttpPost httpPost = new HttpPost(System.getProperty("api.root", "https://api.solvelia.com") + "/oauth/token/");
		final List<NameValuePair> formparams = new ArrayList<NameValuePair>(2);
		formparams.add(new BasicNameValuePair("grant_type", "password"));
		formparams.add(new BasicNameValuePair("scope",
				"usage.r,account.r,getAllLinks.r,credentials.r,activate.w,webappToken.r,links.drw"));
		formparams.add(new BasicNameValuePair("username", username));
		formparams.add(new BasicNameValuePair("password", password));
		formparams.add(new BasicNameValuePair("response_type", "token"));
		// Replaced by the entity set further down. The body actually sent is the hand-encoded
		// string.
		httpPost.setEntity(new UrlEncodedFormEntity(formparams));
		final StringBuffer debugContent = new StringBuffer("");

		for (final NameValuePair param : formparams) {
			// Builds "name=value&" pairs, e.g. "grant_type=password&scope=...&", which leaves a
			// trailing '&'.
			debugContent.append(param.getName() + "=" + StringUtils.encode(param.getValue(), StringUtils.ALPHANUM, "utf-8") + "&");
		}

		httpPost.setEntity(new StringEntity(debugContent.toString()));

		String auth;
		try {
			// Two decrypted values joined by ':' form the HTTP Basic credentials. A decryption
			// failure is reported as LoginFailed.
			auth = Crypto.decrypt(
					"G7G4mdtSnWDmXnFW3OzZ7npsPQvtWCjGv1uK8XHCu4g+gj/p6uequeH4Bf+qm8kU",
					"A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038")
					+ ":"
					+ Crypto.decrypt(
							"CBMJuLpA2Eh9Y1FBvuc6X7NPW05PuUSzBITs1P7MshQGYYaUL4DZa4U+ttv0naU00CmLTjE0YEvbI9FPNlg8+L4kBsG1hG30VGd77RIn8zU=",
							"A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038");
		} catch (final AppException e1) {
			Log.e("solveLia", "Cryptography problem", e1);
			throw new OvhWsException(Type.LoginFailed, "Cryptography problem");
		}

		// getBytes uses the platform default charset before Base64 encoding.
		auth = new String(Base64.encodeBase64(auth.getBytes()));
		Log.d("solveLia", "Authorization header prepared");

		httpPost.addHeader("Authorization", "Basic " + auth);
		// Setting UTF-8 charset for send password
		httpPost.addHeader("Accept-Charset", "utf-8");
		httpPost.addHeader("Content-type", "application/x-www-form-urlencoded");

		// Apache passes the number of executions so far. True below 5 allows up to 5 attempts.
		// Only dropped connections and protocol errors are retried; timeouts and other
		// IOExceptions fail at once.
		final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(final IOException exception, final int executionCount,
					final HttpContext context) {
				// Make 4 retry
				if (executionCount < 5) {
					if (exception instanceof NoHttpResponseException) {
						// Retry if the server dropped
						// connection on us
						return true;
					}
					if (exception instanceof ClientProtocolException) {
						// Retry on protocol errors
						return true;
					}
				}
				return false;
			}
		};

		// The handler stays on the client for every later request, not just this one.
		httpclient.setHttpRequestRetryHandler(retryHandler);

		// Sends the body immediately instead of waiting for a 100-continue reply.
		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		final HttpResponse response = httpclient.execute(httpPost);
		final HttpEntity resEntity = response.getEntity();

		HttpEntity entity = null;

		if (resEntity != null) {
			entity = new BufferedHttpEntity(resEntity);
		}

		// With no response entity, result stays null and the check below reports it as an
		// IOException, like an empty body.
		final String result = (entity != null) ? EntityUtils.toString(entity) : null;
		Log.d("solveLia", "result received");
		if ((result == null) || "".equals(result)) {
			throw new IOException("Token retrieving error");
		}
		final ObjectMapper mapper = new ObjectMapper();
		// Parsed into a local first; the field is only replaced by restoreToken once validation
		// passes.
		final Token token = mapper.readValue(result, Token.class);

		Log.d("solveLia", "token " + token);

		if ((token != null) && (token.getError() != null)) {
			Log.e("solveLia", "tokenError " + token.getError());
		}
		if ((token != null) && (token.getErrorDescription() != null)) {
			Log.e("solveLia", "tokenDescritpion " + token.getErrorDescription());
		}
		if ((token != null) && (token.getMessage() != null)) {
			Log.e("solveLia", "tokenMessage " + token.getMessage());
		}

		// An error with a description becomes an OvhWsException of the translated type. An error
		// alone, or an unparsable null result, becomes an IOException. @SneakyThrows lets the
		// OvhWsException escape undeclared.
		if (null != token && null != token.getError() && null != token.getErrorDescription()) {
			throw new OvhWsException(getTranslatedErrorId(token.getError()), token.getErrorDescription());

		} else if ((token == null) || (token.getError() != null)) {
			throw new IOException("Token retrieving error");
		}

		HttpUtils.setKeepAliveStrategy(httpclient);
		// The header is installed only once the token passed every check.
		this.restoreToken(token);
		return token;
	}

	/**
	 * Same request flow as init, but with the refresh_token grant and no scope.
	 */
	@SneakyThrows
	public final Token refreshToken(final String refreshToken) throws IOException, ParseException {

		Log.d("solveLia", "CloudnasProxy Refresh Token");
		final HttpPost httpPost = new HttpPost(System.getProperty("api.root", "https://api.solvelia.com") + "/oauth/token/");
		final List<NameValuePair> formparams = new ArrayList<NameValuePair>(2);
		formparams.add(new BasicNameValuePair("grant_type", "refresh_token"));
		formparams.add(new BasicNameValuePair("refresh_token", refreshToken));
		final StringBuffer debugContent = new StringBuffer("");

		for (final NameValuePair param : formparams) {

			debugContent.append(param.getName() + "=" + StringUtils.encode(param.getValue(), StringUtils.ALPHANUM, "utf-8") + "&");
		}

		httpPost.setEntity(new StringEntity(debugContent.toString()));

		String auth;
		try {
			auth = Crypto.decrypt(
					"G7G4mdtSnWDmXnFW3OzZ7npsPQvtWCjGv1uK8XHCu4g+gj/p6uequeH4Bf+qm8kU",
					"A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038")
					+ ":"
					+ Crypto.decrypt(
							"CBMJuLpA2Eh9Y1FBvuc6X7NPW05PuUSzBITs1P7MshQGYYaUL4DZa4U+ttv0naU00CmLTjE0YEvbI9FPNlg8+L4kBsG1hG30VGd77RIn8zU=",
							"A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038");
		} catch (final AppException e1) {
			Log.e("solveLia", "Cryptography problem", e1);
			throw new OvhWsException(Type.LoginFailed, "Cryptography problem");
		}

		auth = new String(Base64.encodeBase64(auth.getBytes()));
		Log.d("solveLia", "Authorization header prepared");

		httpPost.addHeader("Authorization", "Basic " + auth);
		// Setting UTF-8 charset
		httpPost.addHeader("Accept-Charset", "utf-8");
		httpPost.addHeader("Content-type", "application/x-www-form-urlencoded");

		final HttpRequestRetryHandler retryHandler = new HttpRequestRetryHandler() {
			public boolean retryRequest(final IOException exception, final int executionCount,
					final HttpContext context) {
				// Make 4 retry
				if (executionCount < 5) {
					if (exception instanceof NoHttpResponseException) {
						// Retry if the server dropped
						// connection on us
						return true;
					}
					if (exception instanceof ClientProtocolException) {
						// Retry on protocol errors
						return true;
					}
				}
				return false;
			}
		};

		httpclient.setHttpRequestRetryHandler(retryHandler);

		HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
		final HttpResponse response = httpclient.execute(httpPost);
		final HttpEntity resEntity = response.getEntity();

		HttpEntity entity = null;

		if (resEntity != null) {
			entity = new BufferedHttpEntity(resEntity);
		}

		final String result = (entity != null) ? EntityUtils.toString(entity) : null;
		Log.d("solveLia", "result received");
		if (result != null) {
			// Revoked or deleted token responses
			if ("{\"error_description\":\"revoked\",\"error\":\"invalid_request\"}".equalsIgnoreCase(result)) {
				throw new RevokationException();
			} else if ("{\"error_description\":\"deleted\",\"error\":\"invalid_token\"}".equalsIgnoreCase(result)) {
				throw new RevokationException();
			}
		}
		// With no response entity, result stays null and this check reports it as an
		// IOException, like an empty body.
		if ((result == null) || "".equals(result)) {
			throw new IOException("Token retrieving error");
		}
		final ObjectMapper mapper = new ObjectMapper();
		// As in init, the field is only replaced once the error checks pass.
		final Token token = mapper.readValue(result, Token.class);

		Log.d("solveLia", "token " + token);

		if ((token != null) && (token.getError() != null)) {
			Log.e("solveLia", "tokenError " + token.getError());
		}
		if ((token != null) && (token.getErrorDescription() != null)) {
			Log.e("solveLia", "tokenDescritpion " + token.getErrorDescription());
		}
		if ((token != null) && (token.getMessage() != null)) {
			Log.e("solveLia", "tokenMessage " + token.getMessage());
		}

		if (null != token && null != token.getError() && null != token.getErrorDescription()) {
			throw new OvhWsException(getTranslatedErrorId(token.getError()), token.getErrorDescription());

		} else if ((token == null) || (token.getError() != null)) {
			throw new IOException("Token retrieving error");
		}

		HttpUtils.setKeepAliveStrategy(httpclient);
		// Restore new token for future requests
		this.restoreToken(token);
		return token;
	}

	/**
	 * Restores token from previous authentication.
	 * 
	 * @param token
	 */
	public final void restoreToken(final Token token) {
		// token must be non-null. The header value is "<type> <access>", e.g. "Bearer abc123".
		this.token = token;
		// Prepare Authorization request header
		HttpUtils.setAuthentication(httpclient, "Authorization", token.getTokenType() + " " + token.getAccessToken());
	}

	/* Token setter */
	public void setToken(String accessToken, String refreshToken, String tokenType) {
		// Only stores the token; the Authorization header is set later, when the next call runs
		// restoreToken.
		token = new Token();
		token.setAccessToken(accessToken);
		token.setRefreshToken(refreshToken);
		token.setTokenType(tokenType);
	}

}
