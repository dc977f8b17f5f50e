package com.altero.pugpig.net.auth;

/**
 * A store or service that grants access to products and hands out their credentials.
 */
public interface Authorisation {
    enum ChangeType { restore, subscribe, purchase, error, access }

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    String key();

    void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler);
}
