/*
 * Wraps the application-level web calls that sit beside the main API. Greeting lookup and password
 * recovery go through API objects built from the shared config, while usage pings and error
 * reports are posted as URL-encoded forms directly on the Apache client taken from that config's
 * AndroidHttpClient. The constructor computes a Basic authorization value once. The two API
 * methods install it on the shared client before each call and check the outcome afterwards. Each
 * direct post must release its response so the shared client can reuse the connection.
 */
package com.belnolix.android.cloudnasfrontend.webservice;

import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.solvelia.api.apps.GreetingApi;
import com.solvelia.api.apps.LostPasswordApi;
import com.solvelia.api.model.solvelia.SolveliaGreeting;
import com.belnolix.android.crypto.Crypto;
import com.belnolix.android.androlog.Log;
import com.belnolix.android.crashreport.ErrorReporter;
import com.belnolix.android.cloudnasfrontend.exceptions.DeletedAccountException;
import com.belnolix.android.cloudnasfrontend.pojo.Event;
import com.belnolix.android.cloudnasfrontend.utils.HttpUtils;
import com.belnolix.android.errors.AppException;
import com.belnolix.api.jabbanizer.JabbanizerConfig;
import com.belnolix.ws.api.OvhWsException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Singleton scope means the decryption and Base64 work in the constructor runs once per injector,
 * and every caller shares the resulting authorization value and Apache client.
 */
@Singleton
public class ApplicationsCommonProxy {

    protected static final String DEFAULT_PATH = "https://api.solvelia.com/oauth/token/";
    private final GreetingApi greetingApi;
    private final LostPasswordApi lostPasswordApi;
    private final DefaultHttpClient httpclient;
    private final JabbanizerConfig config;

    private String authorization;

    /**
     * Injected into the field after the constructor returns, so it is still null while the
     * constructor runs.
     */
    @Inject
    protected SharedPreferences prefs;

    @Inject
    public ApplicationsCommonProxy(JabbanizerConfig config) {
        this.lostPasswordApi = new LostPasswordApi(config);
        this.greetingApi = new GreetingApi(config);
        // The cast assumes the config was built with an AndroidHttpClient; any other HttpClient
        // implementation fails here with a ClassCastException, before the credentials are built.
        this.httpclient = ((AndroidHttpClient) config.getHttpClient()).getApacheHttpclient();
        this.config = config;
        // If decryption throws, authorization stays null and the keep-alive strategy is never
        // applied; the error is only logged and reported, and both API methods later refuse to
        // run.
        try {
            // Decrypt both credential parts and build the Basic authorization value
            String cryptedLogin = Crypto.decrypt("G7G4mdtSnWDmXnFW3OzZ7npsPQvtWCjGv1uK8XHCu4g+gj/p6uequeH4Bf+qm8kU",
                    "A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038");
            String cryptedPass = Crypto.decrypt("CBMJuLpA2Eh9Y1FBvuc6X7NPW05PuUSzBITs1P7MshQGYYaUL4DZa4U+ttv0naU00CmLTjE0YEvbI9FPNlg8+L4kBsG1hG30VGd77RIn8zU=",
                    "A5C710D04078A2B6FD430D16E4964823D9491AEEE04ADBF59B6FFA57997B38E083DAE19DC0F058B4E1B2780BC3CE8038");

            String cryptedString = cryptedLogin + ":" + cryptedPass;
            // Basic credentials are login and password joined by a colon, then Base64-encoded;
            // getBytes uses the platform default charset, so non-ASCII characters depend on the
            // device.
            authorization = new String(Base64.encodeBase64(cryptedString.getBytes()));
            HttpUtils.setKeepAliveStrategy(httpclient);
        } catch (AppException e) {
            Log.e("solveLia", "Cryptography problem", e);
            ErrorReporter.getInstance().reportException(
                    e);
        }

    }

    /**
     * Adds the pair only when the value has non-whitespace content: null, "" and "  " are dropped,
     * while " a " is kept untrimmed, so the server sees absent fields rather than empty ones.
     */
    private void createValuePairs(List<NameValuePair> pairs, final String name, final String value) {
        if (value != null && !"".equals(value.trim())) {
            pairs.add(new BasicNameValuePair(name, value));
        }
    }

    /**
     * Reading the entity to its end lets the connection manager reuse the connection; skipping
     * this on the shared client would leave the connection held.
     */
    private void releaseResponse(HttpResponse response) throws IOException {
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            entity.consumeContent();
        }
    }

    public final SolveliaGreeting getGreetings(String email, final String applicationName, final String applicationVersion)
            throws DeletedAccountException, OvhWsException {
        // A null authorization means the constructor failed to decrypt the credentials, so the
        // call is refused before any network traffic.
        if (authorization == null) {
            throw new OvhWsException(OvhWsException.Type.LoginFailed, "Could not generate authorization");
        }
        HttpUtils.setAuthentication(httpclient, "Authorization", "Basic " + authorization);
        SolveliaGreeting response = greetingApi.get(email, applicationName, applicationVersion);
        // Keep this check directly after the API call and on the same thread, because the client's
        // retention record is per thread and replaced by each request.
        HttpUtils.assertRetention(config, response);
        return response;
    }

    public void ping(Event event) {
        try {
            prefs.getBoolean("parametersAutoSendReport", false);
            // Only LOGIN events are sent; any other type returns without a request. Failures are
            // logged and swallowed, so a ping never raises anything to the caller.
            if ("LOGIN".equals(event.getType())) {
                // The telemetry root comes from a system property and falls back to a default when
                // that property is unset; "/p" is appended to it.
                HttpPost httppost = new HttpPost(System.getProperty("telemetry.root", "https://telemetry.example:9000") + "/p");
                List<NameValuePair> pairs = new ArrayList<NameValuePair>(6);

                createValuePairs(pairs, "applicationName", event.getApplicationName());
                createValuePairs(pairs, "applicationVersion", event.getApplicationVersion());
                createValuePairs(pairs, "type", event.getType());
                createValuePairs(pairs, "osName", event.getOsName());
                createValuePairs(pairs, "osVersion", event.getOsVersion());
                createValuePairs(pairs, "lang", event.getLanguage());

                httppost.setEntity(new UrlEncodedFormEntity(pairs));

                releaseResponse(httpclient.execute(httppost));
            }
        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "UnsupportedEncodingException problem", e);
        } catch (ClientProtocolException e) {
            Log.e("solveLia", "ClientProtocolException problem", e);
        } catch (IOException e) {
            Log.e("solveLia", "IOException problem", e);
        }
    }

    /**
     * The response body is discarded. Encoding and protocol errors are only logged; an I/O error (the
     * sink can't be reached) is thrown, so that the sender stores the report.
     */
    public void report(String plateform, String applicationName, String applicationVersion, String customerUuid,
            String account, String nichandle, String session, String reference, String reportType, String report,
            String customerComment) throws OvhWsException {
        try {
            HttpPost httppost = new HttpPost(System.getProperty("telemetry.root", "https://telemetry.example:9000") + "/r");
            List<NameValuePair> pairs = new ArrayList<NameValuePair>(12);

            createValuePairs(pairs, "plateform", plateform);
            createValuePairs(pairs, "applicationName", applicationName);
            createValuePairs(pairs, "applicationVersion", applicationVersion);
            createValuePairs(pairs, "customerUuid", customerUuid);
            createValuePairs(pairs, "account", account);
            createValuePairs(pairs, "nichandle", nichandle);
            createValuePairs(pairs, "session", session);
            createValuePairs(pairs, "reference", reference);
            createValuePairs(pairs, "reportType", reportType);
            createValuePairs(pairs, "report", report);
            // The report date is the send time in epoch milliseconds, which is never blank, so it
            // is always included.
            createValuePairs(pairs, "reportDate", Long.toString(Calendar.getInstance().getTimeInMillis()));
            createValuePairs(pairs, "customerComment", customerComment);

            httppost.setEntity(new UrlEncodedFormEntity(pairs));

            releaseResponse(httpclient.execute(httppost));
        } catch (UnsupportedEncodingException e) {
            Log.e("solveLia", "UnsupportedEncodingException problem", e);
        } catch (ClientProtocolException e) {
            Log.e("solveLia", "ClientProtocolException problem", e);
        } catch (IOException e) {
            Log.e("solveLia", "IOException problem", e);
            throw new OvhWsException(OvhWsException.Type.Unavailable, "Could not send the report", e);
        }
    }

    public final void startPasswordRecover(String customer) throws OvhWsException {
        if (authorization == null) {
            throw new OvhWsException(OvhWsException.Type.LoginFailed, "Could not generate authorization");
        }
        HttpUtils.setAuthentication(httpclient, "Authorization", "Basic " + authorization);
        lostPasswordApi.post(customer);
        // Same pattern as getGreetings, but the post returns nothing, so only the config is passed
        // for the outcome check.
        HttpUtils.assertRetention(config);
    }

}
