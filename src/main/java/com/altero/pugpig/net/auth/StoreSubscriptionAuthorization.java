/*
 * The queries a subscription store answers: prices, trials, introductory offers, ownership, the
 * encoded receipt, and a subscribe action.
 */
package com.altero.pugpig.net.auth;

/**
 * A store that sells subscriptions: prices, trials and introductory offers, and the receipt.
 */
public interface StoreSubscriptionAuthorization {
    String encodedReceiptData();

    String freeTrialPeriod(String productIdentifier);

    boolean hasPreviouslyOwned(String productIdentifier);

    String introductoryPrice(String productIdentifier);

    int introductoryPriceCycles(String productIdentifier);

    String introductoryPricePeriod(String productIdentifier);

    boolean isSubscribed();

    String price(String productIdentifier);

    String priceCurrency(String productIdentifier);

    /**
     * A number, unlike price, which returns a display string.
     */
    double priceValue(String productIdentifier);

    void subscribe(String productIdentifier);

    String subscriptionPeriod(String productIdentifier);
}
