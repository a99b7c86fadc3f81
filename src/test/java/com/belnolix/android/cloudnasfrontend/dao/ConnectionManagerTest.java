/*
 * Tests login through the connection manager. A good password fills the injector's shared
 * DaoConnection with the email, the test server's address, the tokens and a capacity, and it adds
 * one account of the app's type whose auth token holds the refresh token. A wrong password gives
 * no result and an InvalidArgument error. The last test points api.root at a small HTTP server of
 * its own, which signs the login in but returns another account's email, and the manager refuses
 * it with a security error.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.belnolix.android.cloudnasfrontend.CloudTestBase;
import com.belnolix.android.cloudnasfrontend.pojo.DaoConnection;
import com.belnolix.android.cloudnasfrontend.pojo.LoginParameters;
import com.belnolix.android.cloudnasfrontend.pojo.LoginResults;
import com.belnolix.ws.api.OvhWsException;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ConnectionManagerTest extends CloudTestBase {

    @Test
    public void loginFillsTheConnectionAndAddsTheAccount() throws Exception {
        signIn(PASSWORD);

        DaoConnection connection = injector.getInstance(DaoConnection.class);
        assertEquals(EMAIL, connection.getEmail());
        // The URI points at the test server's port, under /v1/.
        assertTrue(connection.getUri(), connection.getUri().startsWith("http://127.0.0.1:" + server.port() + "/v1/"));
        assertTrue(connection.getPassword() != null && connection.getRefreshToken() != null);
        assertTrue(connection.getDavCapacity() > 0);

        Account[] accounts = AccountManager.get(app).getAccountsByType("com.solvelia.v1");
        assertEquals(1, accounts.length);
        assertEquals(EMAIL, accounts[0].name);
        String solvelia = AccountManager.get(app).peekAuthToken(accounts[0], "com.solvelia.v1");
        // The auth token stored for the account contains the connection's refresh token.
        assertTrue(solvelia.contains(connection.getRefreshToken()));
    }

    @Test
    public void wrongPasswordIsRefused() {
        LoginParameters parameters = new LoginParameters();
        parameters.setEmail(EMAIL);
        parameters.setPassword("wrong");
        ConnectionManager manager = ConnectionManager.getInstance(app);

        LoginResults results = manager.login(parameters);

        assertNull(results.getSolvelia());
        // The error itself is the failure message, so an unexpected type shows what was actually
        // raised.
        assertTrue(String.valueOf(manager.getError()), manager.getError() instanceof OvhWsException);
        assertEquals(OvhWsException.Type.InvalidArgument, ((OvhWsException) manager.getError()).getType());
    }

    @Test
    public void loginWhoseAccountHasAnotherEmailIsRefused() throws Exception {
        // a service that signs the login in but answers another account
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/oauth/token/", ex -> answer(ex,
                "{\"access_token\":\"a\",\"refresh_token\":\"r\",\"token_type\":\"Bearer\",\"expires_in\":3600}"));
        other.createContext("/1.0/account", ex -> answer(ex, "{\"email\":\"someone.else@example.com\"}"));
        other.start();
        // api.root sends the manager's calls to this server instead of the shared test server.
        System.setProperty("api.root", "http://127.0.0.1:" + other.getAddress().getPort());
        LoginParameters parameters = new LoginParameters();
        parameters.setEmail(EMAIL);
        parameters.setPassword(PASSWORD);
        ConnectionManager manager = ConnectionManager.getInstance(app);

        LoginResults results = manager.login(parameters);
        // Stopped with no delay as soon as the login returns, since no more calls are expected.
        other.stop(0);

        assertNull(results.getSolvelia());
        // The token is accepted, but the account's email differs from the one used to log in, so
        // the login ends with this error.
        assertEquals("Login Security Exception", manager.getError().getMessage());
    }

    private static void answer(HttpExchange ex, String json) throws IOException {
        // The request body is read in full before the answer is written.
        ex.getRequestBody().readAllBytes();
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        // The declared length is the exact byte count of the UTF-8 body, which is not the same as
        // its character count.
        ex.sendResponseHeaders(200, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
