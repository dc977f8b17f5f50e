/*
 * STAND-IN for the Play store behind the Play Billing 3 library: the catalogue
 * (stubs/play-catalogue.json), what the reader owns, and how the next purchase flow ends. It
 * answers unpaid: the reader owns nothing and every purchase flow is cancelled by the reader,
 * unless a test's own call (givePurchase, endNextPurchaseFlowWith) says otherwise.
 */
package com.android.billingclient.api;

import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class PlayStore {
    private static final List<Purchase> owned = new ArrayList<>();
    private static final LinkedHashMap<String, Purchase> history = new LinkedHashMap<>();
    private static Integer nextFlowResult;
    private static JSONArray catalogue;

    /** Test call: the reader owns a new purchase of this SKU. */
    public static synchronized Purchase givePurchase(String sku) {
        return buy(sku);
    }

    /** Test call: the next purchase flow ends with this response code (OK buys the SKU). */
    public static synchronized void endNextPurchaseFlowWith(int responseCode) {
        nextFlowResult = responseCode;
    }

    /** Test call: back to a reader who owns nothing. */
    public static synchronized void reset() {
        owned.clear();
        history.clear();
        nextFlowResult = null;
    }

    /** The products of the catalogue (JSON objects as SkuDetails reads them). */
    public static synchronized JSONArray catalogue() {
        if (catalogue == null) {
            try (InputStream in = PlayStore.class.getResourceAsStream("/play-catalogue.json")) {
                catalogue = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new IllegalStateException("play-catalogue.json cannot be read", e);
            }
        }
        return catalogue;
    }

    /** The store's signature of a purchase's JSON: Base64 of its SHA-256 digest. */
    public static String sign(String json) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized SkuDetails product(String sku) {
        for (int i = 0; i < catalogue().length(); i++) {
            JSONObject product = catalogue().optJSONObject(i);
            if (product.optString("productId").equals(sku)) {
                return new SkuDetails(product);
            }
        }
        return null;
    }

    private static boolean isOfType(String sku, String skuType) {
        SkuDetails product = product(sku);
        return product != null && product.type().equals(skuType);
    }

    static synchronized int finishFlow(String sku) {
        Integer result = nextFlowResult;
        nextFlowResult = null;
        for (Purchase purchase : owned) {
            if (purchase.getSku().equals(sku)) {
                return BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED;
            }
        }
        return result != null ? result : BillingClient.BillingResponseCode.USER_CANCELED;
    }

    static synchronized Purchase buy(String sku) {
        try {
            JSONObject json = new JSONObject();
            json.put("orderId", String.format("GPA.%04d-%s", history.size() + 1, UUID.randomUUID().toString().substring(0, 8)));
            json.put("productId", sku);
            json.put("purchaseTime", System.currentTimeMillis());
            json.put("purchaseState", 0);
            json.put("purchaseToken", UUID.randomUUID().toString());
            json.put("acknowledged", false);
            Purchase purchase = new Purchase(json.toString(), sign(json.toString()));
            owned.add(purchase);
            history.put(sku, purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized List<Purchase> owned(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (Purchase purchase : owned) {
            if (isOfType(purchase.getSku(), skuType)) {
                purchases.add(purchase);
            }
        }
        return purchases;
    }

    static synchronized List<PurchaseHistoryRecord> history(String skuType) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : history.values()) {
            if (isOfType(purchase.getSku(), skuType)) {
                records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
            }
        }
        return records;
    }

    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < owned.size(); i++) {
            Purchase purchase = owned.get(i);
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(purchase.getOriginalJson()).put("acknowledged", true);
                    owned.set(i, new Purchase(json.toString(), sign(json.toString())));
                    history.put(purchase.getSku(), owned.get(i));
                    return true;
                } catch (JSONException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
