/*
 * Stand-in for ksoap2-android's HttpResponseException: no registry here serves ksoap2. Thrown by
 * HttpTransportSE.call when the server answers with an HTTP error status and no SOAP fault.
 */
package org.ksoap2.transport;

import java.io.IOException;

public class HttpResponseException extends IOException {

    private final int statusCode;

    public HttpResponseException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
