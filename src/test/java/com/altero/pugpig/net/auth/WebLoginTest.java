package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.altero.pugpig.AppHarness;
import com.altero.pugpig.util.Dictionary;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebLoginTest extends AppHarness {

    /** Signs in on the stand-in's login form as the page would; the URL it redirects to. */
    private static String signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:47615/login").openConnection();
        // Redirects are not followed, so the 302 response and its Location header pointing at the
        // app's login URI can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form carries the app's login URI, URL-encoded, as redirect_uri, the same value
            // the provider puts on the login page URL.
            out.write("name=reader&password=secret&redirect_uri=sagaedit%3A%2F%2Flogin".getBytes());
        }
        assertEquals(302, c.getResponseCode());
        return c.getHeaderField("Location");
    }

    @Test
    public void loginExchangesTheTokenAndKeepsIt() throws Exception {
        WebLoginProvider provider = app().loginProvider();
        Counter changes = new Counter("KGAuthChangeNotification", provider);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        provider.login(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView webView = (WebView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:47615/login?redirect_uri=sagaedit%3A%2F%2Flogin", shadowOf(webView).getLastLoadedUrl());

        // Other pages on the server load normally in the WebView; the redirect to the app URI is
        // taken over, which closes the dialog and starts the token exchange.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://127.0.0.1:47615/other"));
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, signIn()));
        assertFalse(dialog.isShowing());

        // The exchange completes later; the kept token is JSON, and its Data.Code is compared with
        // the value the server issues.
        waitFor(() -> provider.token() != null);
        assertEquals("NA0006", new JSONObject(provider.token()).getJSONObject("Data").getString("Code"));
        // Exactly one change notification for a single successful login.
        assertEquals(1, changes.count);
    }

    private static String exchange(String endpoint, String token) {
        Dictionary info = new Dictionary();
        info.setObject(endpoint, "TokenExchangeEndpoint");
        List<String> results = new ArrayList<>();
        // processToken reports through the callback, possibly after returning, hence the wait;
        // only the first value is used.
        new SagaWebLoginProvider(info).processToken(token, results::add);
        waitFor(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void failedExchangesGiveNoToken() throws Exception {
        // A token the server did not issue, a 500 reply and a 200 reply that is not JSON each give
        // null. With no endpoint configured, the token is passed back unchanged.
        assertNull(exchange("http://127.0.0.1:47615/token", "not-issued"));
        assertNull(exchange(replyServer(500, "{\"Data\":{\"Code\":\"NA0006\"}}"), "t"));
        assertNull(exchange(replyServer(200, "<html>not json</html>"), "t"));
        assertEquals("t", exchange(null, "t"));
    }

    @Test
    public void aRefusedLoginIsShownAndKeepsNoToken() throws Exception {
        WebLoginProvider provider = app().loginProvider();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        provider.login(activity);
        WebView webView = (WebView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);

        // A callback carrying a token the server never issued leads to an AlertDialog being shown,
        // and no token is kept.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "sagaedit://login?token=forged");
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        assertNull(provider.token());
    }
}
