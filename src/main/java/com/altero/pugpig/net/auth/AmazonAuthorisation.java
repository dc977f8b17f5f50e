/*
 * Connects the Amazon Appstore to the app's authorisation flow. The constructor registers as the
 * purchasing listener and asks for user data and the full receipt history. It also watches for
 * feed reloads so it can fetch product data for the feed's Amazon ids. The store's answers arrive
 * in the listener callbacks, which fill the products and receipts maps. Credential requests either
 * succeed at once from a stored receipt, or start a purchase that onPurchaseResponse completes
 * through the one pending request.
 */
package com.altero.pugpig.net.auth;

import android.text.TextUtils;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.google.CredentialsRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashMap;
import java.util.HashSet;

/**
 * The Amazon Appstore: product data for the feed's Amazon ids, the reader's receipts, purchases,
 * and credentials made with the shared secret.
 */
public class AmazonAuthorisation implements Authorisation, PurchasingListener {
    private final String sharedSecret;
    private final String deviceIdentity;
    /**
     * A Boolean rather than a boolean, so "not answered yet" (null) differs from "unavailable"
     * (false).
     */
    private Boolean storeIsAvailable;
    /**
     * Product data by SKU. It is filled only from successful product data responses, so
     * canPurchaseProductIdentifier is false until one arrives.
     */
    private final HashMap<String, Product> products = new HashMap<>();
    /**
     * Receipts by SKU from purchase updates and purchases. A later receipt for the same SKU
     * replaces the earlier one.
     */
    private final HashMap<String, Receipt> receipts = new HashMap<>();
    /**
     * The one credential request waiting on a purchase. onPurchaseResponse takes it and clears it.
     */
    private CredentialsRequest pendingPurchase;

    public AmazonAuthorisation(String vendorSecret, String sharedSecret, String deviceIdentity) {
        // Rejects a null or empty secret before registering with the store.
        if (TextUtils.isEmpty(vendorSecret) || TextUtils.isEmpty(sharedSecret)) {
            throw new IllegalArgumentException("Amazon needs a vendor secret and a shared secret");
        }
        this.sharedSecret = sharedSecret;
        this.deviceIdentity = deviceIdentity;
        // The listener is registered before the requests below, so their responses have somewhere
        // to go.
        PurchasingService.registerListener(Application.context(), this);
        PurchasingService.getUserData();
        // Passing true asks for the whole purchase history, not only changes since the last call.
        PurchasingService.getPurchaseUpdates(true);
        NotificationCenter.addObserver(this, "requestProductData", DocumentManager.OPDSChangedNotification, null);
    }

    /** Null until the store has answered the user data request, then whether it said yes. */
    public Boolean storeIsAvailable() {
        return storeIsAvailable;
    }

    /**
     * Collects the Amazon product ids of all feed documents into a set, so an id shared by several
     * editions is requested once. No request is made when there are none.
     */
    private void requestProductData() {
        HashSet<String> skus = new HashSet<>();
        for (Document document : DocumentManager.sharedManager().documents()) {
            String sku = document.productIdForAuthoriser(this);
            if (sku != null) {
                skus.add(sku);
            }
        }
        if (!skus.isEmpty()) {
            PurchasingService.getProductData(skus);
        }
    }

    @Override
    public String key() {
        return "http://schema.pugpig.com/productid/amazon";
    }

    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        return products.containsKey(productIdentifier);
    }

    public String price(String productIdentifier) {
        Product product = products.get(productIdentifier);
        return product != null ? product.getPrice() : null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        Receipt receipt = receipts.get(productIdentifier);
        // A cancelled receipt does not count as purchased.
        return receipt != null && !receipt.isCanceled();
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler handler) {
        CredentialsRequest request = new CredentialsRequest(productIdentifier, handler);
        // An already purchased product gets credentials immediately. Otherwise the request waits
        // until the purchase flow answers.
        if (hasPurchasedProductIdentifier(productIdentifier)) {
            runSuccess(request, productIdentifier);
            return;
        }
        pendingPurchase = request;
        PurchasingService.purchase(productIdentifier);
    }

    private void runSuccess(CredentialsRequest request, String productIdentifier) {
        // The username is the device identity. The password is the hex SHA-1 of
        // "sku:device:sharedSecret", and no headers are sent.
        request.runSuccess(deviceIdentity, AuthHelper.sharedSecretPassword(productIdentifier, deviceIdentity, sharedSecret), null);
    }

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        PPLog.Log("AmazonAuthorisation: user data %s", response.getRequestStatus());
        // Any status other than SUCCESSFUL, including not supported, makes the store count as
        // unavailable.
        storeIsAvailable = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // A failed response leaves the products map as it was.
            products.putAll(response.getProductData());
        }
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        // The pending request is taken and cleared before handling, so one purchase response can
        // complete it only once.
        CredentialsRequest request = pendingPurchase;
        pendingPurchase = null;
        PPLog.Log("AmazonAuthorisation: purchase %s", response.getRequestStatus());
        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            Receipt receipt = response.getReceipt();
            receipts.put(receipt.getSku(), receipt);
            // Tells the store the purchase was delivered, right after its receipt is recorded.
            PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);

            Dictionary info = new Dictionary();
            info.setObject("Amazon", "provider");
            info.setObject(receipt.getSku(), "identifier");
            info.setObject(ChangeType.purchase, "type");
            info.setObject(response, "extra");
            // The auth change notification is posted before the requester's handler runs, whether
            // or not a request was waiting.
            NotificationCenter.postNotification("KGAuthChangeNotification", this, info);

            if (request != null) {
                runSuccess(request, receipt.getSku());
            }
        } else if (request != null) {
            // An invalid SKU maps to -5 (invalid product). Every other failure maps to -1
            // (general).
            request.runFailure(response.getRequestStatus() == PurchaseResponse.RequestStatus.INVALID_SKU ? -5 : -1);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (Receipt receipt : response.getReceipts()) {
                receipts.put(receipt.getSku(), receipt);
            }
            // Receipts come in pages. Passing false asks for the next page rather than restarting
            // from the beginning.
            if (response.hasMore()) {
                PurchasingService.getPurchaseUpdates(false);
            }
        }
    }
}
