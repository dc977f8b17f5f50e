/*
 * An Amazon authoriser for subscriptions that takes over every behaviour unchanged from
 * AmazonAuthorisation.
 */
package com.altero.pugpig.net.auth;

/**
 * The Amazon Appstore for subscriptions.
 */
public class AmazonSubscriptionAuthorisation extends AmazonAuthorisation {
    public AmazonSubscriptionAuthorisation(String vendorSecret, String sharedSecret, String deviceIdentity) {
        super(vendorSecret, sharedSecret, deviceIdentity);
    }
}
