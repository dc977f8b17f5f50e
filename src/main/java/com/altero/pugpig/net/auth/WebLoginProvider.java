/*
 * Runs a web login inside a dialog-hosted WebView. It watches each navigation for the callback URL
 * and takes the "token" query parameter from it. The token passes through processToken, an
 * overridable step, before loginCompleted stores it in private preferences and posts the auth
 * change notification. Later calls to token() read that stored value.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.RunnableWith;

/**
 * Shows the web login page; when the page goes to the callback URL, hands the token from it to
 * processToken and keeps what comes back as the reader's login token.
 */
public class WebLoginProvider {
    private final String loginURL;
    private final String callbackURL;

    public WebLoginProvider(Dictionary info) {
        loginURL = info.stringForKey("Login URL");
        callbackURL = info.stringForKey("Callback URL");
    }

    public void login(Activity activity) {
        final Dialog dialog = new Dialog(activity);
        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Pages outside the callback URL load normally. With no callback URL set, every
                // page loads and no login ever completes.
                if (callbackURL == null || !url.startsWith(callbackURL)) {
                    return false;
                }
                // The dialog closes before the token is handled, and returning true stops the
                // WebView from loading the callback page.
                dialog.dismiss();
                processToken(Uri.parse(url).getQueryParameter("token"), token -> loginCompleted(token));
                return true;
            }
        });
        dialog.setContentView(webView);
        dialog.show();
        webView.loadUrl(loginURL);
    }

    /**
     * A subclass can override this to turn the page's token into another value before calling
     * completion. Here it passes the token through unchanged.
     */
    protected void processToken(final String token, final RunnableWith<String> completion) {
        completion.run(token);
    }

    private void loginCompleted(String token) {
        // A callback without a "token" parameter yields null, which shows a general error and
        // keeps any earlier token.
        if (token == null) {
            AuthHelper.displayAuthError(new AuthError(-1, "The login could not be completed."));
            return;
        }
        // The token is saved before the notification, so listeners that call token() see the new
        // value.
        preferences().edit().putString("token", token).apply();
        NotificationCenter.postNotification("KGAuthChangeNotification", this, null);
    }

    /** The reader's login token, or null when nobody has logged in. */
    public String token() {
        return preferences().getString("token", null);
    }

    private static SharedPreferences preferences() {
        return Application.context().getSharedPreferences("WebLogin", Context.MODE_PRIVATE);
    }
}
