package com.belnolix.android.cloudnasfrontend.dao;

import java.net.ProxySelector;

/**
 * Factory creation of {@link RackSpace} implementation.
 */
public class RackSpaceFactory {

    /**
     * Not public. Callers obtain instances through the static begin methods.
     */
    protected RackSpaceFactory() {
    }

    /**
     * Factory creation of {@link RackSpace} implementation.
     * 
     * @return an implementation of {@link RackSpace}.
     */
    public static RackSpace begin() {
        // Both the scheme and the proxy selector are passed as null.
        return begin(null, null);
    }

    /**
     * Factory creation of {@link RackSpace} implementation with given server
     * path
     * 
     * @return an implementation of {@link RackSpace}.
     */
    public static RackSpace begin(final String scheme) {
	return begin(scheme, null);
    }

    /**
     * Factory creation of {@link RackSpace} implementation with given server
     * path and an optional proxy selector
     * 
     * @param scheme
     *            path to connect to server
     * @param proxySelector
     *            an optional proxy selector
     * @return an implementation of {@link RackSpace}.
     */
    public static RackSpace begin(final String scheme,
	    final ProxySelector proxySelector) {
	// Each call builds a new RackSpaceImpl. Nothing is cached or shared between calls.
	return new RackSpaceImpl(scheme, proxySelector);
    }

}
