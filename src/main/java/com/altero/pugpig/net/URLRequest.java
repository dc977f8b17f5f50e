/*
 * Describes one HTTP request for AsynchronousDownloader, which reads its package-private fields
 * directly. It defaults to GET with caching on and a 60 second timeout.
 */
package com.altero.pugpig.net;

import java.net.URL;
import java.util.LinkedHashMap;

/**
 * What AsynchronousDownloader sends: the URL, method, headers, body, cache use and timeout.
 */
public class URLRequest {
    final URL url;
    final boolean useCaches;
    final float timeoutSeconds;
    String method = "GET";
    byte[] body;
    /**
     * Keeps headers in the order they were added. Adding a name again replaces its value.
     */
    final LinkedHashMap<String, String> headers = new LinkedHashMap<>();

    public URLRequest(URL url) {
        this(url, true, 60.0f);
    }

    public URLRequest(URL url, boolean useCaches, float timeoutSeconds) {
        this.url = url;
        this.useCaches = useCaches;
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * The value is passed unchanged to HttpURLConnection.setRequestMethod when the request is
     * sent.
     */
    public void setHTTPMethod(String method) {
        this.method = method;
    }

    public void addHTTPHeaderField(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A non-null body turns on output and is written in full. Null sends no body.
     */
    public void setHTTPBody(byte[] body) {
        this.body = body;
    }
}
