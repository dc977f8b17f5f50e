package com.altero.pugpig.net.analytics;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.util.Dictionary;

import java.util.HashMap;

/**
 * An analytics provider: what providers override, and the reader's context that they send.
 */
public class SimpleAnalytics {
    protected Dictionary config;

    public Object init(Dictionary config) {
        this.config = config;
        return this;
    }

    public void trackEvent(String category, HashMap<String, Object> properties) {
    }

    public void trackScreen(String title, HashMap<String, Object> properties) {
    }

    private static Application app() {
        return (Application) Application.context();
    }

    /**
     * KGAnalyticsContextSubscriberStatus: ExistingSubscriber once the server's verification of the
     * Google subscription says it is active, or with a web login; NonSubscriber otherwise.
     */
    public Dictionary context() {
        GoogleAuthorisation google = app().googleAuthorisation();
        WebLoginProvider login = app().loginProvider();
        boolean subscriber = (google != null && google.subscription().subscriptionActive()) || (login != null && login.token() != null);
        Dictionary context = new Dictionary();
        context.setObject(subscriber ? "ExistingSubscriber" : "NonSubscriber", "KGAnalyticsContextSubscriberStatus");
        return context;
    }

    /** The reader's categories from the store's subscription check: scheme to list of terms. */
    public Dictionary customUserProperties() {
        GoogleAuthorisation google = app().googleAuthorisation();
        Dictionary userInfo = google != null ? google.userInfo() : null;
        return userInfo != null ? userInfo : new Dictionary();
    }
}
