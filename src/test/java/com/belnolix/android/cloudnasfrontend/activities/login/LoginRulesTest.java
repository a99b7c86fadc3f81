/*
 * Checks the rules under the login screens: which message each web-service error gets, how the
 * proxy turns token-endpoint error bodies into exceptions, per-thread retention of a failed
 * request, the licence version check, and the PIN lock with no saved code. Two tests run a local
 * JDK HttpServer, publish it as the api.root system property, and answer requests from queues of
 * statuses and bodies. failure runs a call and returns what it threw.
 */
package com.belnolix.android.cloudnasfrontend.activities.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;
import android.widget.TextView;

import com.belnolix.android.cloudnasfrontend.AppTestBase;
import com.belnolix.android.cloudnasfrontend.R;
import com.belnolix.android.cloudnasfrontend.account.LocalAccount;
import com.belnolix.android.cloudnasfrontend.account.SavedAccountManager;
import com.belnolix.android.cloudnasfrontend.exceptions.RevokationException;
import com.belnolix.android.cloudnasfrontend.utils.ErrorMessage;
import com.belnolix.android.cloudnasfrontend.utils.HttpUtils;
import com.belnolix.android.cloudnasfrontend.webservice.CloudnasProxy;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.ws.api.OvhWsException;
import com.belnolix.ws.api.OvhWsException.Type;
import com.solvelia.api.apps.GreetingApi;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

/**
 * The rules the start rests on: the message for each login error, the token endpoint's errors,
 * the licence version check and the PIN lock at start.
 */
public class LoginRulesTest extends AppTestBase {

    @Test
    public void eachLoginErrorGetsItsMessage() {
        // The second argument acts as the fallback resource. LoginFailed gives wrong password with
        // 0 but no-account-yet with identification_error_unknown. Unknown gives
        // identification_error_unknown with 0 and the passed id otherwise.
        assertEquals(R.string.identification_wrongloginpassword, ErrorMessage.getMessage(new OvhWsException(Type.LoginFailed, ""), 0));
        assertEquals(R.string.identification_error_noaccountyet,
                ErrorMessage.getMessage(new OvhWsException(Type.LoginFailed, ""), R.string.identification_error_unknown));
        // InvalidArgument depends on its cause: none gives wrong password, ConnectException gives
        // offline, and FileNotFoundException gives service unavailable.
        assertEquals(R.string.identification_wrongloginpassword, ErrorMessage.getMessage(new OvhWsException(Type.InvalidArgument, ""), 0));
        assertEquals(R.string.identification_error_offline,
                ErrorMessage.getMessage(new OvhWsException(Type.InvalidArgument, "", new ConnectException()), 0));
        assertEquals(R.string.identification_error_service_unavailable,
                ErrorMessage.getMessage(new OvhWsException(Type.InvalidArgument, "", new FileNotFoundException()), 0));
        assertEquals(R.string.identification_error_nonasaccount, ErrorMessage.getMessage(new OvhWsException(Type.ObjectNotFound, ""), 0));
        assertEquals(R.string.identification_error_accountsuspended, ErrorMessage.getMessage(new OvhWsException(Type.ServiceExpired, ""), 0));
        assertEquals(R.string.identification_error_unknown, ErrorMessage.getMessage(new OvhWsException(Type.Unknown, ""), 0));
        assertEquals(R.string.identification_error_offline,
                ErrorMessage.getMessage(new OvhWsException(Type.Unknown, ""), R.string.identification_error_offline));
    }

    @Test
    public void tokenErrorsBecomeTheirExceptions() throws Exception {
        // Each request takes the next body and all are answered with 400. In order, invalid_client
        // becomes LoginFailed, invalid_scope becomes InvalidArgument, invalid_grant with no
        // description becomes a plain IOException, and invalid_request on a refresh becomes
        // RevokationException. The last body lists error_description first.
        Deque<String> bodies = new ArrayDeque<>(Arrays.asList(
                "{\"error\":\"invalid_client\",\"error_description\":\"unknown client\"}",
                "{\"error\":\"invalid_scope\",\"error_description\":\"no such scope\"}",
                "{\"error\":\"invalid_grant\"}",
                "{\"error_description\":\"revoked\",\"error\":\"invalid_request\"}"));
        HttpServer signIn = apiServer("/oauth/token/", () -> 400, bodies::poll);
        try {
            CloudnasProxy proxy = injector.getInstance(CloudnasProxy.class);
            assertEquals(Type.LoginFailed, ((OvhWsException) failure(() -> proxy.init(EMAIL, PASSWORD))).getType());
            assertEquals(Type.InvalidArgument, ((OvhWsException) failure(() -> proxy.init(EMAIL, PASSWORD))).getType());
            assertEquals(IOException.class, failure(() -> proxy.init(EMAIL, PASSWORD)).getClass());
            assertTrue(failure(() -> proxy.refreshToken("old")) instanceof RevokationException);
        } finally {
            // Stopping in finally closes the server even when an assertion fails.
            signIn.stop(0);
        }
    }

    @Test
    public void aFailedRequestStaysFailedForItsThreadWhileAnotherSucceeds() throws Exception {
        // The first request gets 404 and the second gets 200.
        Deque<Integer> statuses = new ArrayDeque<>(Arrays.asList(404, 200));
        HttpServer api = apiServer("/", statuses::poll, () -> "{}");
        try {
            JabbanizerConfig config = injector.getInstance(JabbanizerConfig.class);
            GreetingApi greetings = new GreetingApi(config);
            // The latches order the threads: the second request starts only after the first has
            // failed, and the first thread checks retention only after the second thread is done.
            CountDownLatch failed = new CountDownLatch(1);
            CountDownLatch otherDone = new CountDownLatch(1);
            // The one-element array lets the thread's lambda hand its exception back; the join
            // below makes the write visible to the test thread.
            Exception[] seen = new Exception[1];
            Thread first = new Thread(() -> {
                greetings.get("1", "app", "android");
                failed.countDown();
                try {
                    otherDone.await();
                    HttpUtils.assertRetention(config);
                } catch (Exception e) {
                    seen[0] = e;
                }
            });
            first.start();
            failed.await();
            Thread second = new Thread(() -> greetings.get("1", "app", "android"));
            second.start();
            second.join();
            otherDone.countDown();
            first.join();
            // The first thread still sees its own ObjectNotFound failure after the second thread's
            // success.
            assertEquals(Type.ObjectNotFound, ((OvhWsException) seen[0]).getType());
        } finally {
            api.stop(0);
        }
    }

    @Test
    public void anOlderAcceptedLicenceIsAskedAgainAndDropsTheSavedPassword() throws Exception {
        // Version "0" stands for an older accepted licence, so the licence is asked again.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("licenceVersion", "0").commit();
        SavedAccountManager saved = injector.getInstance(SavedAccountManager.class);
        LocalAccount account = saved.getAccount();
        account.setLogin(EMAIL);
        account.setPassword(PASSWORD);
        saved.saveAccount();

        LoginActivity login = startLogin(launcherIntent());

        answerLicence(R.id.licenceAccept);
        assertEquals(EMAIL, ((TextView) login.findViewById(R.id.txtLogin)).getText().toString());
        // Accepting again keeps the login but clears both the password field and the saved
        // password.
        assertEquals("", ((TextView) login.findViewById(R.id.txtPassword)).getText().toString());
        assertNull(saved.getAccount().getPassword());
    }

    @Test
    public void aLockWithoutASavedCodeLetsTheStartGoOn() {
        // The lock is switched on but no code was ever saved; the test only needs the start to
        // reach the login without hanging on a check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("parametersCodeLock", true).commit();

        startLogin(launcherIntent());
    }

    /** A server for the API, set as api.root, answering each request under the path with the next status and body. */
    private static HttpServer apiServer(String path, Supplier<Integer> status, Supplier<String> body) throws IOException {
        // Port 0 lets the system pick a free port, which is read back for api.root; a backlog of 0
        // uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            byte[] bytes = body.get().getBytes(StandardCharsets.UTF_8);
            // The status supplier is read after the body, and the content length is the body's
            // UTF-8 byte count.
            exchange.sendResponseHeaders(status.get(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // api.root is a process-wide system property, so it stays set for code that reads it
        // later.
        System.setProperty("api.root", "http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    private interface Call {
        void run() throws Exception;
    }

    private static Exception failure(Call call) {
        try {
            call.run();
        } catch (Exception e) {
            return e;
        }
        // fail throws AssertionError, so the return below only satisfies the compiler.
        fail("no error");
        return null;
    }
}
