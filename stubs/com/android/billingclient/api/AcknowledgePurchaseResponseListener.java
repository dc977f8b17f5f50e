/* STAND-IN for the Play Billing 3 library (com.android.billingclient), which is not served here: only the members that the app calls. */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
