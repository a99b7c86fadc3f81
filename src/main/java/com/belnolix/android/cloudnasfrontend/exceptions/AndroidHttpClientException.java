/*
 * A plain holder for an HTTP response code, message and exception, filled through setters and read
 * back through getters. It does not extend Exception, so it cannot be thrown. Until set, the code
 * is 0 and the other two fields are null.
 */
package com.belnolix.android.cloudnasfrontend.exceptions;

public class AndroidHttpClientException {

    private int responseCode;

    private Exception responseException = null;

    private String responseMessage;

    public int getResponseCode() {
        return responseCode;
    }

    public Exception getResponseException() {
        return responseException;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public void setResponseException(Exception responseException) {
        this.responseException = responseException;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }
}
