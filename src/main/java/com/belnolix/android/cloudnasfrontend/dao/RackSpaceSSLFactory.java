/*
 * Builds TLS sockets for HttpClient whose trust comes from a given KeyStore. The constructor sets
 * up the parent and also its own TLS SSLContext from that store's trust managers, and both
 * createSocket overrides take sockets from that context's factory instead of the parent's.
 */
package com.belnolix.android.cloudnasfrontend.dao;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class RackSpaceSSLFactory extends SSLSocketFactory {

    /**
     * Created at field initialisation, before the constructor body runs; getInstance may throw
     * NoSuchAlgorithmException, which the constructor declares.
     */
    private SSLContext sslContext = SSLContext.getInstance("TLS");

    public RackSpaceSSLFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException,
            KeyStoreException, UnrecoverableKeyException {
        super(truststore);
        // Trusts the certificates of the given store, or the system ones when it is null
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);

        // Null key managers send no client certificate; null randomness uses the default source.
        sslContext.init(null, tmf.getTrustManagers(), null);
    }

    @Override
    public Socket createSocket() throws IOException {
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over an already connected socket, such as a tunnel through a proxy, for the
        // given host and port.
        return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
    }
}
