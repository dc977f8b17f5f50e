/*
 * A development store that sells only products the loaded feed lists under its own test key.
 * Purchases are remembered in private shared preferences keyed by product id. A credential request
 * checks, in order, that the product is sellable and whether it is already bought. Otherwise it
 * asks on the top activity, and confirming both records the purchase and returns the credentials.
 * The credentials use the device identity and a shared-secret password.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.google.CredentialsRequest;
import com.altero.pugpig.util.DeviceIdentity;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

/**
 * The store of development mode: it sells the feed's products under its own key, at no cost,
 * after the reader confirms each test purchase.
 */
public class TestStoreAuthorisation implements Authorisation {
    /**
     * Combined with the product id and device identity to make the password.
     */
    private final String sharedSecret;

    public TestStoreAuthorisation(String sharedSecret) {
        this.sharedSecret = sharedSecret;
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/test";
    }

    /**
     * Scans the current feed documents. It is false for null and for every id until the feed has
     * loaded.
     */
    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (productIdentifier != null && productIdentifier.equals(document.productIdForAuthoriser(this))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every test product costs zero.
     */
    public double priceValue(String productIdentifier) {
        return 0;
    }

    public String priceCurrency(String productIdentifier) {
        // The currency of the default locale.
        return Currency.getInstance(Locale.getDefault()).getCurrencyCode();
    }

    public String price(String productIdentifier) {
        // Formats zero in the locale's currency style, for example "£0.00" in a UK locale.
        NumberFormat format = NumberFormat.getCurrencyInstance();
        format.setCurrency(Currency.getInstance(priceCurrency(productIdentifier)));
        return format.format(priceValue(productIdentifier));
    }

    private static SharedPreferences purchases() {
        return Application.context().getSharedPreferences("TestStore", Context.MODE_PRIVATE);
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // A product counts as bought only after a confirmed "Buy". The preference survives
        // restarts.
        return purchases().getBoolean(productIdentifier, false);
    }

    @Override
    public void requestCredentialsForProductIdentifier(final String productIdentifier, AuthCompletionHandler handler) {
        final CredentialsRequest request = new CredentialsRequest(productIdentifier, handler);
        if (!canPurchaseProductIdentifier(productIdentifier)) {
            // A product that is not in the feed fails with -5 (invalid product) before any dialog
            // is shown.
            request.runFailure(-5);
            return;
        }
        if (hasPurchasedProductIdentifier(productIdentifier)) {
            runSuccess(request, productIdentifier);
            return;
        }
        // The dialog is shown on the current top activity, so it needs an activity in the
        // foreground.
        new AlertDialog.Builder(Application.topActivity())
                .setTitle("Test purchase")
                .setMessage(String.format("Buy %s for %s? Test purchases cost nothing.", productIdentifier, price(productIdentifier)))
                .setPositiveButton("Buy", (dialog, which) -> {
                    purchases().edit().putBoolean(productIdentifier, true).apply();
                    runSuccess(request, productIdentifier);
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> request.runFailureWithoutDisplay(-3))
                .setOnCancelListener(dialog -> request.runFailureWithoutDisplay(-3))
                .show();
    }

    private void runSuccess(CredentialsRequest request, String productIdentifier) {
        // Uses the same "product:username:secret" scheme as the other stores that share a secret.
        String username = DeviceIdentity.deviceIdentity();
        request.runSuccess(username, AuthHelper.sharedSecretPassword(productIdentifier, username, sharedSecret), null);
    }
}
