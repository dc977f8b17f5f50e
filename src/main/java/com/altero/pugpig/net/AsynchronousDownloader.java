/*
 * Runs one HTTP request per instance on a new background thread. It copies the URLRequest's
 * method, headers, body, cache flag and timeout onto an HttpURLConnection and reads the whole
 * response body into memory. It then posts the result to the main looper, so the handler always
 * runs on the UI thread. The constructor starts the work itself, and the caller need not keep the
 * object.
 */
package com.altero.pugpig.net;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Sends a request on a background thread, then runs the handler on the main looper with the
 * response and its body (the error body for a failed status), or with the exception.
 */
public class AsynchronousDownloader {

    public AsynchronousDownloader(final URLRequest request, final AsynchronousDownloadCompletionHandler handler) {
        // Created before the thread starts, so the handler is bound to the main looper whatever
        // thread calls the constructor.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            URLResponse response = null;
            byte[] data = null;
            Exception error = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) request.url.openConnection();
                // The same value serves as the connect and read timeouts. For example, the default
                // 60.0 seconds gives 60000 ms.
                int timeout = (int) (request.timeoutSeconds * 1000);
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout);
                connection.setUseCaches(request.useCaches);
                connection.setRequestMethod(request.method);
                for (Map.Entry<String, String> header : request.headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
                if (request.body != null) {
                    // The output stream is enabled only when there is a body, so bodiless requests
                    // such as the default GET send none.
                    connection.setDoOutput(true);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(request.body);
                    }
                }
                response = new URLResponse(connection.getResponseCode());
                // Statuses of 400 and above read the error stream. It can be null, in which case
                // data stays null while the response is still delivered.
                InputStream in = response.statusCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
                if (in != null) {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    in.close();
                    data = bytes.toByteArray();
                }
            } catch (Exception e) {
                // Any failure is kept and passed on. If it came after the status was read, the
                // handler gets both the response and the exception.
                error = e;
            }
            // Copied into final locals because the lambda posted to the main looper can only
            // capture effectively final values.
            final URLResponse r = response;
            final byte[] d = data;
            final Exception e = error;
            main.post(() -> handler.run(r, d, e));
        }).start();
    }
}
