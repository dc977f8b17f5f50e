package com.altero.pugpig.net.auth.google;

import com.altero.pugpig.util.Dictionary;

import java.util.ArrayList;

/**
 * What the server said of the reader's subscription when it last verified the receipt.
 */
public class Subscription {
    private final String name;
    private boolean active;
    private String message;
    private Dictionary userInfo;
    private ArrayList<String> issues;

    public Subscription(String name) {
        this.name = name;
    }

    /** True for an issue in the verified list; without a list, while the subscription is active. */
    public boolean grantsAccessToIdentifier(String identifier) {
        if (issues == null) {
            return active;
        }
        return identifier != null && issues.contains(identifier.toLowerCase().trim());
    }

    public boolean subscriptionActive() {
        return active;
    }

    public void setSubscriptionActive(boolean active) {
        this.active = active;
    }

    public String message() {
        return message;
    }

    public void setSubscriptionMessage(String message) {
        this.message = message;
    }

    public Dictionary userInfo() {
        return userInfo;
    }

    public void setUserInfo(Dictionary userInfo) {
        this.userInfo = userInfo;
    }

    public void setIssues(ArrayList<String> issues) {
        this.issues = issues;
    }

    @Override
    public String toString() {
        return name + (active ? " (active)" : " (inactive)");
    }
}
