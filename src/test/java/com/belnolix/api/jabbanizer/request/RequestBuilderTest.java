/*
 * Builds requests under a config subclass whose credential and auth providers the test sets
 * directly, then checks endpoint building, the api.root override, the signature headers and that
 * two identifications at once are refused.
 */
package com.belnolix.api.jabbanizer.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.auth.CredentialProvider;
import com.belnolix.api.jabbanizer.exception.OvhApiException;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.parser.JacksonParser;
import com.belnolix.ws.api.auth.AuthProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;
import org.junit.Test;

public class RequestBuilderTest {

	private static final String BASE = "https://api.solvelia.com/1.0";

	/** A config with identifications, which the app's own config never sets. */
	static class SignedConfig extends JabbanizerConfig {
		/**
		 * Both providers stay null until a test assigns them.
		 */
		CredentialProvider credentialProvider;
		AuthProvider authProvider;

		SignedConfig() {
			setParser(new JacksonParser());
		}

		@Override
		public CredentialProvider getCredentialProvider() {
			return credentialProvider;
		}

		@Override
		public AuthProvider getAuthProvider() {
			return authProvider;
		}
	}

	/**
	 * Application key, secret and timestamp 1234 are fixed, so the expected signature can be
	 * rebuilt in the test; only the consumer key varies, and null stands for none.
	 */
	static CredentialProvider credentials(final String consumerKey) {
		return new CredentialProvider() {
			public String getApplicationKey() {
				return "appKey";
			}

			public String getApplicationSecret() {
				return "secret";
			}

			public String getConsumerKey() {
				return consumerKey;
			}

			public long getTimestamp() {
				return 1234L;
			}
		};
	}

	@Test
	public void apiRootReplacesTheHostOfTheBaseUrlOnlyWhenSet() {
		SignedConfig config = new SignedConfig();
		Request<?> request = new RequestBuilder(config, BASE, "/account/links/{uri}", HttpMethod.GET, Void.class)
				.pathParam("/a").build();
		// The path value is percent-encoded with its slash, so /a becomes %2Fa.
		assertEquals("https://api.solvelia.com/1.0/account/links/%2Fa", request.getEndpoint().toString());

		// api.root replaces scheme, host and port but keeps /1.0; it is cleared in finally so
		// later tests in the same JVM see no override.
		System.setProperty("api.root", "http://127.0.0.1:8123/");
		try {
			request = new RequestBuilder(config, BASE, "/agreement", HttpMethod.GET, Void.class).build();
			assertEquals("http://127.0.0.1:8123/1.0/agreement", request.getEndpoint().toString());
		} finally {
			System.clearProperty("api.root");
		}
	}

	@Test
	public void credentialProviderSignsMethodUrlBodyAndTimestamp() throws Exception {
		SignedConfig config = new SignedConfig();
		config.credentialProvider = credentials("consumer");

		Request<?> request = new RequestBuilder(config, BASE, "/account/links", HttpMethod.POST, Void.class)
				.body("comment", "hi").password("password", "p").build();

		// The signed text joins secret, consumer key, method, full URL, JSON body and timestamp
		// with plus signs; the header is $1$ followed by the hex SHA-1 of that text.
		String signed = "secret+consumer+POST+" + BASE + "/account/links+{\"comment\":\"hi\",\"password\":\"p\"}+1234";
		String expected = "$1$" + Hex.encodeHexString(MessageDigest.getInstance("SHA-1")
				.digest(signed.getBytes(StandardCharsets.UTF_8)));
		Map<String, String> headers = request.getHeaders();
		assertEquals(expected, headers.get("X-Ovh-Signature"));
		assertEquals("appKey", headers.get("X-Ovh-Application"));
		assertEquals("consumer", headers.get("X-Ovh-Consumer"));
		assertEquals("1234", headers.get("X-Ovh-Timestamp"));
		// The value given through password() is masked in the safe body.
		assertEquals("{comment=hi, password=********}", request.getSafeBody());

		// Without a consumer key only the application is named.
		config.credentialProvider = credentials(null);
		headers = new RequestBuilder(config, BASE, "/agreement", HttpMethod.GET, Void.class).build().getHeaders();
		assertEquals("appKey", headers.get("X-Ovh-Application"));
		// With no consumer key only the application header is sent, and no signature.
		assertFalse(headers.containsKey("X-Ovh-Signature"));
	}

	@Test
	public void twoIdentificationsAtOnceAreRefused() {
		SignedConfig config = new SignedConfig();
		config.credentialProvider = credentials("consumer");
		config.authProvider = new AuthProvider() {
			public String getSessionId() {
				return "session";
			}
		};
		// A credential provider and an auth provider set together make build() throw.
		try {
			new RequestBuilder(config, BASE, "/agreement", HttpMethod.GET, Void.class).build();
			fail();
		} catch (OvhApiException expected) {
		}

		// With the auth provider alone, its session id goes into the session header.
		config.credentialProvider = null;
		assertEquals("session", new RequestBuilder(config, BASE, "/agreement", HttpMethod.GET, Void.class).build()
				.getHeaders().get("X-OVH-SESSION"));
	}

}
