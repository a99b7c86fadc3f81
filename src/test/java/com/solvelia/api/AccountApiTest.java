/*
 * Runs the API classes over real HTTP. An embedded JDK HttpServer on a free loopback port records
 * each request's method, raw path, raw query and body and answers with the status and body the
 * test chose. A client built on HttpURLConnection carries Request objects to that server. The
 * api.root property is set before each test and cleared after it, and the tests cover body order
 * and parsing, encoding of path and query values, and the mapping of error statuses to exceptions.
 */
package com.solvelia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.api.jabbanizer.exception.RequestFailedException;
import com.belnolix.api.jabbanizer.exception.ServiceExpiredException;
import com.belnolix.api.jabbanizer.exception.UnauthorizedException;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.parser.JacksonParser;
import com.belnolix.api.jabbanizer.request.Request;
import com.solvelia.api.apps.GreetingApi;
import com.solvelia.api.model.account.Link;
import com.solvelia.api.model.solvelia.PublicationModeEnum;
import com.solvelia.api.model.solvelia.PublicationTtlEnum;
import com.solvelia.api.model.solvelia.PublicationTypeEnum;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The API classes against a server started here, reached through the api.root setting.
 */
public class AccountApiTest {

	/** Sends a Request with the JDK's HttpURLConnection and hands status and body to the Request. */
	static class JdkHttpClient implements HttpClient {
		@Override
		public <T> T execute(Request<T> request) {
			try {
				// The endpoint, method and headers are taken from the Request as it was built.
				HttpURLConnection connection = (HttpURLConnection) request.getEndpoint().toURL().openConnection();
				connection.setRequestMethod(request.getHttpMethod().name());
				for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
					connection.setRequestProperty(header.getKey(), header.getValue());
				}
				// Output is enabled only for requests with a body, so a request without one sends
				// nothing.
				if (request.getFullBody() != null) {
					connection.setDoOutput(true);
					connection.getOutputStream().write(request.getFullBody().getBytes(StandardCharsets.UTF_8));
				}
				int status = connection.getResponseCode();
				// At status 400 and above the body is on the error stream, since getInputStream
				// throws for those statuses; either way the Request turns status and body into a
				// result or an exception.
				InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
				return request.getResponse(read(in), status);
			} catch (IOException e) {
				// Rethrown unchecked because execute declares no checked exception.
				throw new IllegalStateException(e);
			}
		}
	}

	/**
	 * Reads to the end of the stream in 4096-byte chunks and decodes the bytes as UTF-8; the
	 * stream is not closed here.
	 */
	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private HttpServer server;
	private JabbanizerConfig config;
	/**
	 * Written by the server's handler for each exchange and read by the test after the call
	 * returns.
	 */
	private String seenRequest;
	private String seenContentType;
	private int answerStatus;
	private String answerBody;

	@Before
	public void startServer() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below for api.root.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The raw path and raw query keep the encoding as it was sent; the body follows a
			// space, and it is empty for GET, which is why those expected strings end in a space.
			seenRequest = exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawPath()
					+ (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery())
					+ " " + read(exchange.getRequestBody());
			seenContentType = exchange.getRequestHeaders().getFirst("Content-Type");
			byte[] bytes = answerBody.getBytes(StandardCharsets.UTF_8);
			// The content length is the byte count of the UTF-8 body.
			exchange.sendResponseHeaders(answerStatus, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		// The tests expect requests under /1.0 on this server.
		System.setProperty("api.root", "http://127.0.0.1:" + server.getAddress().getPort());
		config = new JabbanizerConfig();
		config.setParser(new JacksonParser());
		config.setHttpClient(new JdkHttpClient());
	}

	@After
	public void stopServer() {
		System.clearProperty("api.root");
		// stop(0) closes the server without waiting for exchanges to finish.
		server.stop(0);
	}

	@Test
	public void postLinkSendsTheBodyInCallOrderAndParsesTheLink() {
		answerStatus = 200;
		// The extra field has no match in the model, and parsing is expected to succeed anyway.
		answerBody = "{\"uri\":\"/dir/file\",\"container\":\"default\",\"indirectUrl\":\"http://x/l\","
				+ "\"expirationDate\":1900000000000,\"mode\":\"ro\",\"type\":\"file\",\"extra\":1}";

		Link link = new AccountApi(config).links().post("hi", PublicationTtlEnum._10, PublicationModeEnum.RO,
				PublicationTypeEnum.FILE, "default", "/dir/file");

		// The body keys follow the order of post()'s parameters, and ttl _10 is sent as the number
		// 10.
		assertEquals("POST /1.0/account/links {\"comment\":\"hi\",\"ttl\":10,\"mode\":\"ro\",\"type\":\"file\","
				+ "\"container\":\"default\",\"uri\":\"/dir/file\"}", seenRequest);
		assertEquals("application/json;charset=utf-8", seenContentType);
		assertEquals("http://x/l", link.getIndirectUrl());
		assertEquals(PublicationModeEnum.RO, link.getMode());
		// The expiration date arrives as epoch milliseconds and is read back unchanged.
		assertEquals(1900000000000L, link.getExpirationDate().getTime());
	}

	@Test
	public void pathAndQueryValuesAreEncoded() {
		answerStatus = 200;
		answerBody = "{\"canContinue\":true}";

		assertTrue(new GreetingApi(config).get("1.0 beta", "solveLia", "Android14").isCanContinue());
		// Query values are form-encoded, with a space as a plus sign, in the order of the method's
		// parameters.
		assertEquals("GET /1.0/apps/greeting?version=1.0+beta&name=solveLia&platform=Android14 ", seenRequest);

		answerBody = "{\"uri\":\"/dir/a b\"}";
		new AccountApi(config).links().uri("/dir/a b").get();
		// Path values are percent-encoded: the slash as %2F and the space as %20, unlike the plus
		// sign in the query.
		assertEquals("GET /1.0/account/links/%2Fdir%2Fa%20b ", seenRequest);
	}

	@Test
	public void errorStatusesBecomeTheirExceptions() {
		answerBody = "{\"message\":\"token expired\"}";
		// 401 becomes UnauthorizedException and 460 becomes ServiceExpiredException, each with the
		// message from the body.
		answerStatus = 401;
		try {
			new AccountApi(config).get();
			fail();
		} catch (UnauthorizedException e) {
			assertEquals("token expired", e.getMessage());
		}

		answerStatus = 460;
		try {
			new AccountApi(config).usage().get();
			fail();
		} catch (ServiceExpiredException e) {
			assertEquals("token expired", e.getMessage());
		}

		// A body without a message gives method, URL, status and body.
		answerStatus = 409;
		// A 409 whose body has no message becomes RequestFailedException.
		answerBody = "{\"code\":213}";
		try {
			new AccountApi(config).activate().post();
			fail();
		} catch (RequestFailedException e) {
			// The message holds the method, the full URL and the status in parentheses, then a
			// newline and the raw body.
			assertEquals("POST " + System.getProperty("api.root") + "/1.0/account/activate (Error Status 409)\n{\"code\":213}",
					e.getMessage());
		}
	}

}
