/* STAND-IN for the Play Billing 3 library (com.android.billingclient), which is not served here: only the members that the app calls. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
