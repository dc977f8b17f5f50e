/*
 * Carries only the HTTP status code of a completed request.
 */
package com.altero.pugpig.net;

public class URLResponse {
    private final int statusCode;

    public URLResponse(int statusCode) {
        this.statusCode = statusCode;
    }

    public int statusCode() {
        return statusCode;
    }
}
