/*
 * Exchanges the token returned by web login for a user token by POSTing it to a configured
 * endpoint. On success the completion receives the exchange response's raw body; on any failure it
 * receives null. When there is no token or no endpoint, the token is passed through unchanged.
 */
package com.altero.pugpig.net.auth;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class SagaWebLoginProvider extends WebLoginProvider {

    /**
     * May be null. A null endpoint makes processToken pass every token straight through.
     */
    private final URL tokenExchangeEndpoint;

    public SagaWebLoginProvider(Dictionary info) {
        super(info);

        tokenExchangeEndpoint = URLUtils.URLWithString(info.stringForKey("TokenExchangeEndpoint"));
    }

    @Override
    protected void processToken(final String token, final RunnableWith<String> completion) {
        if (token != null && tokenExchangeEndpoint != null) {

            URLRequest req = new URLRequest(tokenExchangeEndpoint, false, 30.0f);

            // JSONObject.quote escapes the token and wraps it in quotes, so any token yields valid
            // JSON. The RealmName value is fixed.
            String body = String.format("{ \"token\" : %s, \"RealmName\" : \"SecureAuth13\" }", JSONObject.quote(token));

            req.setHTTPMethod("POST");
            req.addHTTPHeaderField("Content-Type", "application/json");
            req.setHTTPBody(body.getBytes(Charset.defaultCharset()));

            new AsynchronousDownloader(req, new AsynchronousDownloadCompletionHandler() {
                @Override
                public void run(URLResponse response, byte[] httpResponse, Exception e) {
                    // Every path reaches completion.run exactly once. userToken stays null on a
                    // transport error, missing data, a non-200 status, malformed JSON, or any
                    // other code.
                    String userToken = null;
                    if (e != null) {
                        PPLog.Log("Login token exchange failure: %s", e.toString());
                    }
                    else if (response == null || httpResponse == null) {
                        PPLog.Log("Login token exchange failure: no response data");
                    }
                    else {
                        int statusCode = response.statusCode();
                        if (response.statusCode() == 200) {
                            String code = null;
                            try {
                                // The body is decoded with the platform default charset, the same
                                // one used to encode the request.
                                String result = new String(httpResponse);
                                JSONObject json = new JSONObject(result);
                                // A missing Data object or Code string throws JSONException, which
                                // leaves code null and logs the response as malformed.
                                code = json.getJSONObject("Data").getString("Code");
                                // Only this code counts as success. The whole response text, not
                                // one field, becomes the user token.
                                if (code.equals("NA0006")) {
                                    userToken = result;
                                }
                            } catch (JSONException ignore) {
                            }
                            if (code == null) {
                                PPLog.Log("Login token exchange failure: malformed response");
                            }
                            else {
                                PPLog.Log("Login token exchange: %s", code);
                            }
                        }
                        else {
                            PPLog.Log("Login token exchange failure: (HTTP %d)", statusCode);
                        }
                    }
                    completion.run(userToken);
                }
            });
        }
        else {
            // A null token is passed through as null.
            completion.run(token);
        }
    }
}
