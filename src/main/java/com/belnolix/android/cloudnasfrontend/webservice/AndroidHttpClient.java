package com.belnolix.android.cloudnasfrontend.webservice;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.exceptions.AndroidHttpClientException;
import com.belnolix.android.cloudnasfrontend.utils.HttpUtils;
import com.belnolix.api.jabbanizer.exception.RequestFailedException;
import com.belnolix.api.jabbanizer.exception.ServiceExpiredException;
import com.belnolix.api.jabbanizer.exception.UnauthorizedException;
import com.belnolix.api.jabbanizer.http.HttpClient;
import com.belnolix.api.jabbanizer.http.HttpMethod;
import com.belnolix.api.jabbanizer.request.Request;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.ProxySelector;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * The <code>AndroidHttpClient</code> executes <code>Request</code> queries with an Apache
 * <code>DefaultHttpClient</code> and keeps the details of the last response in a retention exception.
 * 
 */
public class AndroidHttpClient implements HttpClient {

    /** http clients used to send requests */
    private final DefaultHttpClient httpclient;
    private String userAgent;

    /**
     * Replaced at the start of every execute call, so it only ever describes the latest request of
     * the calling thread: its status code and body, or the exception that ended it. Callers read it
     * after execute, on the same thread, because execute returns null on failure instead of
     * throwing.
     */
    private final ThreadLocal<AndroidHttpClientException> retentionException = new ThreadLocal<AndroidHttpClientException>();

    /**
     * Builds a new <code>AndroidHttpClient</code> instance with default parameters.
     */
    public AndroidHttpClient() {
        SchemeRegistry schemeRegistry = createDefaultSchemeRegistry();
        HttpParams httpParams = HttpUtils.createDefaultHttpParams();
        // The connection manager and the client share one params object and one scheme registry. A
        // ThreadSafeClientConnManager lets this single client be used from several threads.
        httpclient = new DefaultHttpClient(createDefaultConnectionManager(httpParams, schemeRegistry), httpParams);
        // A null selector makes ProxySelectorRoutePlanner fall back to the system default proxy
        // selector.
        httpclient.setRoutePlanner(createDefaultRoutePlanner(schemeRegistry, null));
    }

    /**
     * Headers are copied for every method. A body is attached only for POST and PUT, and is
     * dropped for GET and DELETE. The casts rely on getRequestForMethod having built an HttpPost
     * or HttpPut for those two methods.
     */
    private <T> void getHeaderAndContentFromRequest(Request<T> request, HttpUriRequest httpRequest)
            throws UnsupportedEncodingException {
        // Copy the headers
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            httpRequest.addHeader(header.getKey(), header.getValue());
        }

        // Copy the body
        if (request.getFullBody() != null && request.getHttpMethod() == HttpMethod.POST) {
            Log.d("solveLia", "request.getFullBody() =" + request.getFullBody());
            StringEntity stringEntity;
            // The body is encoded as UTF-8, not the platform default.
            stringEntity = new StringEntity(request.getFullBody(), "utf-8");
            ((HttpPost) httpRequest).setEntity(stringEntity);
        }
        if (request.getFullBody() != null && request.getHttpMethod() == HttpMethod.PUT) {
            StringEntity stringEntity;
            stringEntity = new StringEntity(request.getFullBody(), "utf-8");
            ((HttpPut) httpRequest).setEntity(stringEntity);
        }

    }

    /**
     * Every '+' in the endpoint becomes %20, so "a+b" is sent as "a%20b". A literal plus is
     * rewritten the same way. Any method other than the four handled here yields null.
     */
    private <T> HttpUriRequest getRequestForMethod(final Request<T> request) {
        HttpUriRequest httpRequest = null;
        switch (request.getHttpMethod()) {
            case POST:
                httpRequest = new HttpPost(request.getEndpoint().toString().replaceAll("\\+", "%20"));
                break;
            case DELETE:
                httpRequest = new HttpDelete(request.getEndpoint().toString().replaceAll("\\+", "%20"));
                break;
            case GET:
                httpRequest = new HttpGet(request.getEndpoint().toString().replaceAll("\\+", "%20"));
                break;
            case PUT:
                httpRequest = new HttpPut(request.getEndpoint().toString().replaceAll("\\+", "%20"));
                break;
            default:
                break;
        }
        return httpRequest;
    }

    /**
     * Creates a new connection-manager using the given HTTP-parameters and the given scheme-registry. Derived classes
     * can override this method to insert custom connection-manager implementations.
     * 
     * @param params
     *            the parameters which will be attached to this connection-manager later.
     * @param schemeRegistry
     *            the scheme-registry which defines the possible methods to establish a connection to a http(s) server.
     */
    protected ClientConnectionManager createDefaultConnectionManager(HttpParams params, SchemeRegistry schemeRegistry) {
        return new ThreadSafeClientConnManager(params, schemeRegistry);
    }

    /**
     * Creates a new HTTP-route-planner using the given scheme-registry and the given proxy-selector. If the
     * proxy-selector is set to <code>null</code> the system-default proxy-selector or if this is not possible a
     * simple, internal one will be used. Derived classes can override this method to insert custom route-planner
     * implementations.
     * 
     * @param schemeRegistry
     *            the scheme-registry which defines the possible methods to establish a connection to a http(s) server.
     * @param selector
     *            the proxy-selector which selects proxies (http-endpoints) which are to be used as a mediator for a
     *            request.
     */
    protected HttpRoutePlanner createDefaultRoutePlanner(SchemeRegistry schemeRegistry, ProxySelector selector) {
        return new ProxySelectorRoutePlanner(schemeRegistry, selector);
    }

    /**
     * Creates a new scheme-registry and registers "http" and "https" schemes.
     */
    protected SchemeRegistry createDefaultSchemeRegistry() {
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", createDefaultSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", createDefaultSecureSocketFactory(), 443));
        return schemeRegistry;
    }

    /**
     * Returns the default <code>SSLSocketFactory</code> of the "org.apache.http.conn.ssl.SSLSocketFactory" class.
     * 
     */
    protected SSLSocketFactory createDefaultSecureSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Creates a new <code>PlainSocketFactory</code> with the "org.apache.http.conn.scheme.PlainSocketFactory"
     * class.
     * 
     */
    protected PlainSocketFactory createDefaultSocketFactory() {
        return PlainSocketFactory.getSocketFactory();
    }

    @Override
    public <T> T execute(final Request<T> request) {
        // Stays null unless getResponse completes, because every exception below is caught and
        // only recorded.
        T result = null;
        final AndroidHttpClientException retention = new AndroidHttpClientException();
        retentionException.set(retention);
        try {
            Log.d("solveLia", "AndroidHttpClient Request Endpoint = " + request.getEndpoint());

            HttpUriRequest httpRequest = getRequestForMethod(request);
            getHeaderAndContentFromRequest(request, httpRequest);
            HttpResponse response = httpclient.execute(httpRequest);

            HttpEntity entity = response.getEntity();
            HttpEntity buffHttpEntity = null;
            if (entity != null) {
                // Buffering reads the whole body into memory. It can then be turned into a string,
                // and consumeContent releases the pooled connection.
                buffHttpEntity = new BufferedHttpEntity(entity);
            }

            String data = EntityUtils.toString(buffHttpEntity);
            buffHttpEntity.consumeContent();

            Log.d("solveLia", "AndroidHttpClient Request Result = " + data);
            // The status code and raw body are recorded before the request parses them. They are
            // still available when getResponse throws.
            retention.setResponseCode(response.getStatusLine().getStatusCode());
            retention.setResponseMessage(data);

            // The request maps the body and status to a result. Its exceptions are caught below
            // and kept in the retention exception.
            result = request.getResponse(data, response.getStatusLine().getStatusCode());
        } catch (UnauthorizedException e) {
            Log.e("solveLia", "io exception ", e);
            retention.setResponseException(e);
        } catch (ServiceExpiredException e) {
            Log.e("solveLia", "io exception ", e);
            retention.setResponseException(e);
        } catch (RequestFailedException e) {
            Log.e("solveLia", "io exception ", e);
            retention.setResponseException(e);
        } catch (IOException e) {
            Log.e("solveLia", "io exception ", e);
            retention.setResponseException(e);
        } catch (Exception e) {
            Log.e("solveLia", "io exception ", e);
            retention.setResponseException(e);
        }
        return result;
    }

    /**
     * Exposes the underlying client. ApplicationsCommonProxy uses it, so anything it configures
     * also affects requests sent through execute.
     */
    public DefaultHttpClient getApacheHttpclient() {
        return httpclient;
    }

    public AndroidHttpClientException getRetentionException() {
        return retentionException.get();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(final String userAgent) {
        this.userAgent = userAgent;
    }
}
