/*
 * Carries the endpoint, token and expiry returned by AccountApi's credentials call. equals,
 * hashCode and toString all cover the three fields, but only endpoint and token have getters, so
 * expires can be seen only through toString.
 */
package com.solvelia.api.model.solvelia;

import com.belnolix.api.jabbanizer.AbstractModel;
import com.belnolix.api.jabbanizer.base.OvhObject;

import java.util.Date;

public class Credentials extends AbstractModel {

    private String endpoint;
    private Date expires;
    private String token;

    public Credentials() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Credentials)) {
            return false;
        }

       Credentials other = (Credentials) obj;

        // All three fields must match, so the same token with a different expires date counts as
        // different credentials.
        return OvhObject.equal(other.token, token)
                && OvhObject.equal(other.endpoint, endpoint)
                && OvhObject.equal(other.expires, expires)
        ;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getToken() {
        return token;
    }

    @Override
    public int hashCode() {
        // The same three fields as equals, keeping the hashes of equal objects equal.
        return OvhObject.hashCode(token, endpoint, expires);
    }

    @Override
    public String toString() {
        return OvhObject.toStringHelper(this) //
                .add("token", token) //
                .add("endpoint", endpoint) //
                .add("expires", expires) //
                .toString();
    }

}
