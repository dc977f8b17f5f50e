/*
 * The callback of AsynchronousDownloader, given its response, body or exception.
 */
package com.altero.pugpig.net;

public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception exception);
}
