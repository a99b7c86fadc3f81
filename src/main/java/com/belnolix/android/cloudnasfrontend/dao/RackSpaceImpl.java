/*
 * Talks to an HTTP object store whose containers carry metadata in X-Container-Meta- headers,
 * using one Apache HttpClient and one shared HttpContext. Every constructor ends in init, which
 * sets the retry and redirect rules, the gzip interceptors and the X-Auth-Token header before any
 * request is made. The put overloads only build HttpPut objects, and executePut sends them. The
 * other operations build and send their own requests through the two execute methods, which close
 * idle and expired pooled connections after each call. Checked IOExceptions from the public
 * operations escape unchecked through @SneakyThrows.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import com.belnolix.android.androlog.Log;
import com.belnolix.android.cloudnasfrontend.pojo.Property;
import com.belnolix.android.cloudnasfrontend.utils.HttpUtils;
import com.belnolix.android.cloudnasfrontend.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import lombok.SneakyThrows;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScheme;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class RackSpaceImpl implements RackSpace {
    /**
     * Prefix for container metadata headers: a Property with key "color" is sent as header
     * X-Container-Meta-color.
     */
    public static final String X_CONTAINER_META = "X-Container-Meta-";
    /**
     * Prefix that patch uses for properties to be removed from a container.
     */
    public static final String X_CONTAINER_REMOVE_META = "X-Remove-Container-Meta-";

    /**
     * Assigned in init; all requests go through it, so interceptors added or removed later affect
     * every later call.
     */
    private AbstractHttpClient client;
    /**
     * One context is shared by every execute call; it holds the "preemptive-auth" scheme that
     * PreemptiveAuthInterceptor reads, so all requests see the same attributes.
     */
    private final HttpContext context = new BasicHttpContext();
    /**
     * Kept so disableCompression can remove the interceptor by its class; init sets it through
     * enableCompression, so it is non-null once construction ends.
     */
    private HttpRequestInterceptor compressionRequestInterceptor;
    private HttpResponseInterceptor compressionResponseInterceptor;

    /**
     * Creates a new client with no authentication token.
     */
    public RackSpaceImpl() {
        // The cast selects the String constructor, because a bare null would also match the
        // AbstractHttpClient constructor.
        this((String) null);
    }

    /**
     * Creates a new client that sends the given authentication token.
     *
     * @param authToken authentication token to bind with subsequent requests
     */
    public RackSpaceImpl(String authToken) {
        this(authToken, null);
    }

    /**
     * Creates a new client that sends the given authentication token through the specified proxy.
     *
     * @param token authentication token
     * @param proxy proxy selector to use
     */
    public RackSpaceImpl(String token, ProxySelector proxy) {
        // A fresh pooled client is built here and then configured exactly like a client passed in
        // by the caller.
        init(createDefaultClient(proxy), token);
    }

    /**
     * Creates a new client using a pre-existing HttpClient object.
     *
     * @param existingClient a pre-existing HttpClient object
     */
    public RackSpaceImpl(AbstractHttpClient existingClient) {
        this(existingClient, null);
    }

    /**
     * Creates a new client using a pre-existing HttpClient object and an authentication token.
     *
     * @param existingClient a pre-existing HttpClient object
     * @param authToken      authentication token
     */
    public RackSpaceImpl(AbstractHttpClient existingClient, String authToken) {
        init(existingClient, authToken);
    }

    private void init(AbstractHttpClient client, String token) {
        this.client = client;
        // Zero retries and no resending of requests already sent, so a failed request reaches the
        // caller at once and a streamed PUT body is never replayed.
        client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0, false));
        // The redirect target is the Location header, resolved against the current target host
        // plus the original request URI.
        client.setRedirectHandler(new RedirectHandler() {
            public URI getLocationURI(HttpResponse response, HttpContext context) {
                try {
                    HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                    URI uri = new URI(context.getAttribute(ExecutionContext.HTTP_TARGET_HOST).toString() + request.getRequestLine().getUri());
                    Header location = response.getFirstHeader("location");
                    if (location != null)
                        uri = uri.resolve(new URI(location.getValue()));
                    return request.getRequestLine().getMethod().equalsIgnoreCase("HEAD") ? new HttpHead(uri).getURI() : new HttpGet(uri).getURI();
                } catch (URISyntaxException e) {
                    // A malformed host or Location aborts the request with an unchecked exception.
                    throw new RuntimeException(e.getMessage(), e);
                }
            }

            // Follows 301 and 307 only for GET and HEAD, 303 for every method, and 302 only for
            // GET or HEAD that carries a Location header; any other status, and a redirect not
            // followed, is handed back to the caller as the response.
            public boolean isRedirectRequested(HttpResponse response, HttpContext context) {
                HttpRequest request = (HttpRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
                String method = request.getRequestLine().getMethod();
                switch (response.getStatusLine().getStatusCode()) {
                    case HttpStatus.SC_MOVED_PERMANENTLY:
                    case HttpStatus.SC_TEMPORARY_REDIRECT:
                        return method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD");
                    case HttpStatus.SC_SEE_OTHER:
                        return true;
                    case HttpStatus.SC_MOVED_TEMPORARILY:
                        Header location = response.getFirstHeader("location");
                        return (method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD")) && location != null;

                    default:
                        return false;
                }
            }
        });
        HttpUtils. setKeepAliveStrategy(client);
        // Called here so that both compression interceptor fields are set before
        // disableCompression can be used.
        enableCompression();
        // The token is handed over under the header name X-Auth-Token; the no-argument constructor
        // passes null here.
        HttpUtils.setAuthentication(client, "X-Auth-Token", token);
        // Expect: 100-continue is off by default; put overloads called with expectContinue true
        // add the header per request, and executePut drops it again on a 417 reply.
        HttpProtocolParams.setUseExpectContinue(client.getParams(), false);

    }


    /**
     * {@inheritDoc}
     */
    @Override
    public void copy(String sourceUrl, String destinationUrl) {
        // The trailing slash is dropped first so the copied path never ends with '/'.
        if(sourceUrl.endsWith("/"))
            sourceUrl = sourceUrl.substring(0, sourceUrl.length() - 1);
        // Cuts the URL at the index StringUtils.nthOccurrence returns for '/' and 4, keeping the
        // character at that index, so X-Copy-From carries a path on the server instead of the full
        // URL.
        sourceUrl = sourceUrl.substring(StringUtils.nthOccurrence(sourceUrl, '/', 4));
        Map<String, String> extraHeaders = new HashMap<String, String>();
        extraHeaders.put("X-Copy-From", sourceUrl);
        // Empty body: the server fills destinationUrl from the X-Copy-From source. The map
        // overload of put adds only the headers given, so no Content-Type or Expect header is
        // sent.
        ByteArrayEntity content = new ByteArrayEntity(new byte[0]);
        executePut(put(destinationUrl, content, extraHeaders), content);
    }

    @Override
    public void createContainer(String url,
                                List<Property> propertiesToSet) {
        // A HashMap keyed by header name, so properties with the same key keep only the last
        // value.
        Map<String, String> headers = new HashMap<>();
        if (propertiesToSet != null)
            for (Property prop : propertiesToSet)
                headers.put(X_CONTAINER_META + prop.getKey(), prop.getValue());
        // Zero-filled 128-byte body. ByteArrayEntity is repeatable, so executePut can resend it
        // after a 417.
        ByteArrayEntity content = new ByteArrayEntity(new byte[128]);
        executePut(put(url, content, headers), content);
    }

    /**
     * Creates the default HTTP client, routed through the given proxy selector.
     *
     * @param proxy proxy selector to use
     */
    protected AbstractHttpClient createDefaultClient(ProxySelector proxy) {
        // The same registry feeds both the connection manager and the route planner, so both
        // resolve the same http and https schemes.
        SchemeRegistry registry = createDefaultSchemeRegistry();
        HttpParams params = HttpUtils.createDefaultHttpParams();
        ClientConnectionManager manager = createDefaultConnectionManager(params, registry);
        // Also assigns the field; init then assigns it again to the same object.
        client = new DefaultHttpClient(manager, params);
        HttpRoutePlanner routePlanner = createDefaultRoutePlanner(registry, proxy);
        client.setRoutePlanner(routePlanner);
        return client;
    }

    /**
     * Creates a {@link ClientConnectionManager} for the given parameters and schemes.
     *
     * @param params   HTTP parameters
     * @param registry scheme registry
     */
    protected ClientConnectionManager createDefaultConnectionManager(HttpParams params, SchemeRegistry registry) {
        // A thread-safe pool lets the single client serve calls from several threads at once.
        return new ThreadSafeClientConnManager(params, registry);
    }

    /**
     * Creates a {@link HttpRoutePlanner} for the proxy selector.
     *
     * @param registry scheme registry
     * @return route planner
     */
    protected HttpRoutePlanner createDefaultRoutePlanner(SchemeRegistry registry, ProxySelector proxy) {
        // The proxy is chosen per request from the ProxySelector, so each URI may go direct or
        // through a proxy.
        return new ProxySelectorRoutePlanner(registry, proxy);
    }

    /**
     * Returns a {@link SchemeRegistry} with default configuration.
     */
    protected SchemeRegistry createDefaultSchemeRegistry() {
        SchemeRegistry registry = new SchemeRegistry();
        // Plain HTTP on port 80 and HTTPS on port 443 when a URL gives no port.
        registry.register(new Scheme("http", createDefaultSocketFactory(), 80));
        registry.register(new Scheme("https", createDefaultSecureSocketFactory(), 443));
        return registry;
    }

    /**
     * Returns a {@link SSLSocketFactory} with default configuration.
     */
    protected SSLSocketFactory createDefaultSecureSocketFactory() {
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * Returns a {@link PlainSocketFactory} with default configuration.
     */
    protected PlainSocketFactory createDefaultSocketFactory() {
        return PlainSocketFactory.getSocketFactory();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void createDirectory(String url) {
        // Content-Type application/directory marks the object as a directory placeholder.
        // expectContinue is false, so no Expect header is sent with the 128-byte body.
        ByteArrayEntity content = new ByteArrayEntity(new byte[128]);
        executePut(put(url, content, "application/directory", false), content);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public void delete(String url) {
        // Without the trailing slash, ".../dir/" deletes the object named ".../dir".
        if(url.endsWith("/"))
            url = url.substring(0, url.length() - 1);
        execute(new HttpDelete(url), new VoidResponseHandler());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void disableCompression() {
        // Removal goes by class; every enableCompression call creates instances of the same two
        // anonymous classes, so this removes all copies added by repeated calls.
        client.removeRequestInterceptorByClass(compressionRequestInterceptor.getClass());
        client.removeResponseInterceptorByClass(compressionResponseInterceptor.getClass());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void disablePreemptiveAuthentication() {
        // Removes every PreemptiveAuthInterceptor; the "preemptive-auth" attribute stays in the
        // context.
        client.removeRequestInterceptorByClass(PreemptiveAuthInterceptor.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void enableCompression() {
        client.addRequestInterceptor(compressionRequestInterceptor = new HttpRequestInterceptor() {
            public void process(HttpRequest request, HttpContext context) {
                // A caller-supplied Accept-Encoding, for example one passed to get, takes
                // precedence over gzip.
                if (!request.containsHeader("Accept-Encoding"))
                    request.addHeader("Accept-Encoding", "gzip");
            }
        });
        client.addResponseInterceptor(compressionResponseInterceptor = new HttpResponseInterceptor() {
            public void process(HttpResponse response, HttpContext context) {
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    Header gzipHeader = entity.getContentEncoding();
                    // Checks each element of Content-Encoding, so both "gzip" and "identity, gzip"
                    // match. It returns at the first match so the entity is wrapped only once, and
                    // other encodings are left untouched.
                    if (gzipHeader != null)
                        for (HeaderElement header : gzipHeader.getElements()) {
                            if (header.getName().equalsIgnoreCase("gzip")) {
                                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                return;
                            }
                        }
                }
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void enablePreemptiveAuthentication(String authToken) {
        // The BasicScheme is stored in the shared context, where PreemptiveAuthInterceptor picks
        // it up for each request that has no auth scheme yet.
        BasicScheme basicAuth = new BasicScheme();
        context.setAttribute("preemptive-auth", basicAuth);
        // Index 0 makes this interceptor run before the others. Each call adds another instance.
        client.addRequestInterceptor(new PreemptiveAuthInterceptor(), 0);
    }

    /**
     * Executes the request, then closes idle and expired connections.
     */
    protected <T> T execute(HttpRequestBase method, ResponseHandler<T> responseHandler) throws IOException {
        // Closes pooled connections idle for more than 10 ms and expired ones after each call. On
        // an IOException the request is aborted first so its connection is released and not
        // reused. The handler runs inside client.execute, so the entity is handled before this
        // returns.
        try {
            T result = client.execute(method, responseHandler, context);
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
            client.getConnectionManager().closeExpiredConnections();
            return result;
        } catch (IOException ex) {
            method.abort();
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
            client.getConnectionManager().closeExpiredConnections();
            throw ex;
        }
    }

    /**
     * Unlike the handler version, the response comes back with its body still open and its
     * connection still leased; callers must read or close the entity. get passes it on in a
     * ConsumingInputStream, and exists reads it into a string.
     */
    protected HttpResponse execute(HttpRequestBase method) throws IOException {
        try {
            HttpResponse response = client.execute(method, context);
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
            client.getConnectionManager().closeExpiredConnections();
            return response;
        } catch (IOException ex) {
            method.abort();
            client.getConnectionManager().closeIdleConnections(10, TimeUnit.MILLISECONDS);
            client.getConnectionManager().closeExpiredConnections();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public void executePut(final HttpPut putMethod, final HttpEntity content) {
        try {
            // A response without an entity is accepted without going through VoidResponseHandler;
            // one with a body is passed to it.
            execute(putMethod, new VoidResponseHandler() {
                @Override
                public Void handleResponse(HttpResponse response) throws IOException {
                    if (response.getEntity() != null)
                        return super.handleResponse(response);
                    return null;
                }
            });
        } catch (HttpResponseException ex) {
            // 417 Expectation Failed: the Expect header is removed and the request is sent once
            // more, but only if the entity is repeatable. A ByteArrayEntity is repeatable; the
            // InputStreamEntity built from a stream is not, so for it the original exception is
            // rethrown.
            if (ex.getStatusCode() == HttpStatus.SC_EXPECTATION_FAILED) {
                // destination server does not support Expect-Continue handshake
                putMethod.removeHeaders(HTTP.EXPECT_DIRECTIVE);
                if (content.isRepeatable()) {
                    execute(putMethod, new VoidResponseHandler());
                    return;
                }
            }
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public boolean exists(String url) {
        // Lists the parent with limit=1, delimiter=/ and prefix=name, then compares the body with
        // the name. If prefix "a%20b" gets body "a b\n", the trimmed text equals the decoded "a b"
        // and the result is true. If the body is "a bc", another object that shares the prefix,
        // the result is false.
        Log.d("solveLia", "Checking url for existance " + url);
        // The query keeps its leading '?'; a '?' at index 0 is not treated as a query.
        String query = url.indexOf('?') > 0 ? url.substring(url.indexOf('?')) : "";
        url = url.substring(0, url.length() - query.length());
        // baseUrl keeps the '/' at the index nthOccurrence returns for 5, and prefix is everything
        // after it, so a name with further '/' stays whole in prefix.
        int indexPrefixCut = StringUtils.nthOccurrence(url, '/', 5);
        String baseUrl = url.substring(0,indexPrefixCut+1);
        String prefix = url.substring(indexPrefixCut+1);
        if(query.length() > 0){
            // query already begins with '?', so the listing parameters are appended with '&'.
            baseUrl += query + "&limit=1&delimiter=/&prefix="+prefix;
        }else {
            baseUrl += "?limit=1&delimiter=/&prefix="+prefix;
        }
        HttpGet request= new HttpGet(baseUrl);
        HttpResponse response = execute(request);
        VoidResponseHandler responseHandler = new VoidResponseHandler();
        try {
            // The status goes through VoidResponseHandler before the body is read.
            responseHandler.handleResponse(response);
            if (response != null && response.getEntity() != null) {
                String body = EntityUtils.toString(response.getEntity());
                Log.d("solveLia", "Checking url for existance result " + body);
                // prefix went into the URL as given, already encoded, so it is decoded as UTF-8
                // before it is compared with the plain-text listing.
                if (body != null && body.trim().equals(URLDecoder.decode(prefix,"UTF-8").trim())) {
                    Log.d("solveLia", "Checking url for existance is existing ");
                    return true;
                }
            }
        } catch (IOException ex) {
            request.abort();
            response.getEntity().consumeContent();
            throw ex;
        }
        Log.d("solveLia", "Checking url for existance doesnt exist");
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpGetResponse get(String url) {
        return get(url, Collections.<String, String>emptyMap());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public HttpGetResponse get(String url, Map<String, String> headers) {
        Log.e("solveLia", "GETTING URL " + url);
        // format=json is always appended, so container listings come back as JSON.
        if(url.indexOf('?') > 0){
            url += "&format=json";
        }else {
            url += "?format=json";
        }

        // '+' is escaped across the whole URL, query included, so "a+b.txt" is sent as "a%2Bb.txt"
        // and not read as a space.
        HttpGet request = new HttpGet(url.replaceAll("\\+", "%2B"));
        for (Map.Entry<String, String> entry : headers.entrySet())
            request.addHeader(entry.getKey(), entry.getValue());
        HttpResponse response = execute(request);
        VoidResponseHandler responseHandler = new VoidResponseHandler();
        try {
            responseHandler.handleResponse(response);
            HttpGetResponse res = null;
            // Returns null when the response has no entity. Otherwise the open response goes to
            // HttpGetResponse through ConsumingInputStream, and the connection stays leased until
            // that stream is read or closed.
            if (response != null && response.getEntity() != null) {
                Header[] allHeaders = response.getAllHeaders();
                res = new HttpGetResponse(new ConsumingInputStream(response),
                        new ResponseMetadata(response.getAllHeaders()), request);
            }
            return res;
        } catch (IOException ex) {
            request.abort();
            response.getEntity().consumeContent();
            throw ex;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SneakyThrows
    public ResponseMetadata head(String url) {
        // HEAD carries no body; the metadata is built from the response headers. A HEAD is also
        // followed on 301, 302 and 307 redirects.
        HttpHead request = new HttpHead(url);
        HttpResponse response = execute(request);
        VoidResponseHandler responseHandler = new VoidResponseHandler();
        try {
            responseHandler.handleResponse(response);
            return new ResponseMetadata(response.getAllHeaders());
        } catch (IOException ex) {
            request.abort();
            throw ex;
        }
    }

    @Override
    public String lock(String url) {
       return null;
    }

    @Override
    @SneakyThrows
    public void modifyContainer(String url, List<Property> propertiesToSet) {
        final HttpPost postMethod = new HttpPost(url);
        ByteArrayEntity content = new ByteArrayEntity(new byte[128]);
        postMethod.setEntity(content);

        // A HashMap keyed by header name, so properties with the same key keep only the last value
        // before they become headers.
        Map<String, String> extraHeaders = new HashMap<String, String>();
        if (propertiesToSet != null)
            for (Property prop : propertiesToSet)
                extraHeaders.put(X_CONTAINER_META + prop.getKey(), prop.getValue());
        for (Map.Entry<String, String> event : extraHeaders.entrySet()) {
            postMethod.addHeader(event.getKey(), event.getValue());
        }

        try {
            // Same handling as in executePut: a reply without an entity skips VoidResponseHandler,
            // and on a 417 the repeatable 128-byte body is sent once more.
            execute(postMethod, new VoidResponseHandler() {
                @Override
                public Void handleResponse(HttpResponse response) throws IOException {
                    if (response.getEntity() != null)
                        return super.handleResponse(response);
                    return null;
                }
            });
        } catch (HttpResponseException ex) {
            if (ex.getStatusCode() == HttpStatus.SC_EXPECTATION_FAILED) {
                // destination server does not support Expect-Continue handshake
                postMethod.removeHeaders(HTTP.EXPECT_DIRECTIVE);
                if (content.isRepeatable()) {
                    execute(postMethod, new VoidResponseHandler());
                    return;
                }
            }
            throw ex;
        }
    }

    @Override
    public void move(String sourceUrl, String destinationUrl) {
        // copy runs before delete. If copy throws, delete is never reached and the source stays.
        // The trailing slash is trimmed from the destination, and copy and delete trim the
        // source's own.
        copy(sourceUrl, destinationUrl.endsWith("/") ? destinationUrl.substring(0, destinationUrl.length() - 1) : destinationUrl);
        delete(sourceUrl);
    }

    @Override
    public List<String> patch(String url,
                              List<Property> propertiesToSet) {
        // Passes null for the properties to remove.
        return patch(url, propertiesToSet, null);
    }

    @Override
    @SneakyThrows
    public List<String> patch(String url,
                              List<Property> propertiesToSet,
                              List<Property> propertiesToRemove) {
        Log.d("solveLia", "Patching url "+url+"/");
        // The slash is appended, so "…/cont" is posted to "…/cont/".
        HttpPost postMethod = new HttpPost(url+"/");
        if (propertiesToSet != null) {
            for (Property prop : propertiesToSet) {
                Log.d("solveLia", "Patching url "+url+"/"+" with "+X_CONTAINER_META + prop.getKey()+"="+prop.getValue());
                // addHeader is used directly, so duplicate keys send repeated headers.
                postMethod.addHeader(X_CONTAINER_META + prop.getKey(), prop.getValue());
            }
        }
        if (propertiesToRemove != null) {
            for(Property prop : propertiesToRemove){
                Log.d("solveLia", "Patching url "+url+"/"+" with "+X_CONTAINER_META + prop.getKey()+"="+prop.getValue());
                // Removal headers use X-Remove-Container-Meta- with the property's key and its
                // value.
                postMethod.addHeader(X_CONTAINER_REMOVE_META+ prop.getKey(), prop.getValue());
            }
        }
        List<NameValuePair> urlParameters = new ArrayList<NameValuePair>(2);
        urlParameters.add(new BasicNameValuePair("x", "x"));
        // A form body of "x=x" gives the POST a small non-empty url-encoded entity.
        postMethod.setEntity(new UrlEncodedFormEntity(urlParameters));
        try {
            execute(postMethod, new VoidResponseHandler());
        } catch (HttpResponseException ex) {
            throw ex;
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override

    public HttpPut put(String url, InputStream source) {
        return put(url, source, (String) null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, InputStream source, String contentType) {
        // Defaults to Expect: 100-continue with the given content type.
        return put(url, source, contentType, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, InputStream source, String contentType, boolean expectContinue) {
        // Length -1 means unknown length, so the body is sent chunked. The stream entity is not
        // repeatable, so executePut cannot resend it after a 417.
        return put(url, new InputStreamEntity(source, -1), contentType, expectContinue);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, InputStream source, Map<String, String> headers) {
        return put(url, new InputStreamEntity(source, -1), headers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, HttpEntity content, String contentType, boolean expectContinue) {
        Map<String, String> headers = new HashMap<String, String>();
        // Content-Type is set only when given; null leaves it out.
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        if (expectContinue) {
            headers.put(HTTP.EXPECT_DIRECTIVE, HTTP.EXPECT_CONTINUE);
        }
        return put(url, content, headers);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, HttpEntity content, String contentType, boolean expectContinue, String contentRange) {
        Map<String, String> headers = new HashMap<String, String>();
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        if (expectContinue) {
            headers.put(HTTP.EXPECT_DIRECTIVE, HTTP.EXPECT_CONTINUE);
        }
        // Content-Range is added as given, for example "bytes 0-1023/4096" for the first 1024
        // bytes of a 4096-byte object.
        headers.put("Content-Range",contentRange);
        return put(url, content, headers);
    }

    /**
     * Builds a PUT request carrying the given entity and headers.
     */
    public HttpPut put(String url, HttpEntity content, Map<String, String> headers) {
        // Only builds the request; nothing is sent until it is passed to executePut or execute.
        // Headers are added, so each map entry becomes one header.
        HttpPut request = new HttpPut(url);
        request.setEntity(content);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            request.addHeader(entry.getKey(), entry.getValue());
        }
        return request;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, byte[] data) {
        return put(url, data, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public HttpPut put(String url, byte[] data, String contentType) {
        // A byte array becomes a repeatable entity with Expect: 100-continue, so executePut can
        // resend it without the header after a 417.
        return put(url, new ByteArrayEntity(data), contentType, true);
    }

    public final void setCustomProps(String absoluteUrl,
                                              List<Property> propertiesToSet,
                                              List<Property> propertiesToRemove) {
        // Delegates to patch; the returned list is discarded.
        patch(absoluteUrl, propertiesToSet,propertiesToRemove);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unlock(String url, String token) {
    }

    /**
     * Gzip decompression entity.
     */
    static class GzipDecompressingEntity extends HttpEntityWrapper {

        public GzipDecompressingEntity(final HttpEntity entity) {
            super(entity);
        }

        @Override
        @SneakyThrows
        public InputStream getContent() {
            // A new GZIPInputStream reads the gzip header at once, so a body that is not gzip
            // fails here; the IOException escapes unchecked through @SneakyThrows.
            InputStream wrappedin = wrappedEntity.getContent();
            return new GZIPInputStream(wrappedin);
        }

        @Override
        public long getContentLength() {
            // -1 marks an unknown length, because the server's Content-Length counts compressed
            // bytes.
            return -1;
        }

    }

    /**
     * Preemptive authentication interceptor.
     */
    static class PreemptiveAuthInterceptor implements HttpRequestInterceptor {

        /**
         * Acts only when no scheme has been chosen and the context holds "preemptive-auth". It
         * then needs credentials for the target host and port from the client's provider and fails
         * the request with HttpException when there are none.
         */
        public void process(HttpRequest request, HttpContext context) throws HttpException {
            AuthState authState = (AuthState) context.getAttribute(ClientContext.TARGET_AUTH_STATE);
            if (authState.getAuthScheme() == null) {
                AuthScheme authScheme = (AuthScheme) context.getAttribute("preemptive-auth");
                CredentialsProvider credsProvider = (CredentialsProvider) context.getAttribute(ClientContext.CREDS_PROVIDER);
                HttpHost targetHost = (HttpHost) context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
                if (authScheme != null) {
                    // A target without an explicit port has port -1, which AuthScope takes as any
                    // port.
                    Credentials creds = credsProvider.getCredentials(new AuthScope(targetHost.getHostName(), targetHost.getPort()));
                    if (creds == null)
                        throw new HttpException("No credentials for preemptive authentication");
                    authState.setAuthScheme(authScheme);
                    authState.setCredentials(creds);
                }
            }
        }

    }
}
