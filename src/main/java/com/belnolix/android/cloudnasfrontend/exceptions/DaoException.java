/*
 * An HttpResponseException that also keeps the HTTP reason phrase and adds the status code and
 * phrase to its string form.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

import org.apache.http.client.HttpResponseException;

public class DaoException extends HttpResponseException {

    private static final long serialVersionUID = -376246774418321537L;

    private final String responsePhrase;

    /**
     * The parent receives the status code and message in the reverse order of this constructor's
     * parameters.
     */
    public DaoException(String s, int statusCode, String responsePhrase) {
        super(statusCode, s);
        this.responsePhrase = responsePhrase;
    }

    public String getResponsePhrase() {
        return responsePhrase;
    }

    /**
     * With status 404 and phrase "Not Found", the parent's text is followed by " (404 Not Found)".
     */
    @Override
    public String toString() {
        return super.toString() + " (" + getStatusCode() + " " + responsePhrase + ")";
    }
}
