/*
 * Links Google Play Billing to a backend that verifies subscriptions and hands out per-edition
 * credentials. Play data is cached here: SKU details, current purchases and purchase history.
 * These caches are turned into a Base64 receipt, which is POSTed to the backend. Setup connects to
 * Play and then calls refreshData, which ends by verifying the subscription; the XML reply fills
 * the shared Subscription and sets hasVerifiedSubscription. Credential requests wait in a queue
 * and are handled one at a time. Owned items go to the credentials endpoint, and anything else
 * starts a purchase whose result comes back through onPurchasesUpdated. Changes are broadcast as
 * KGAuthChangeNotification.
 */
package com.altero.pugpig.net.auth.google;

import android.net.Uri;
import android.util.Base64;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.net.auth.AuthCompletionHandler;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.AuthHelper;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.StoreSubscriptionAuthorization;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Dispatch;
import com.altero.pugpig.util.Log;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.XMLDOMParser;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the BillingClient's PurchasesUpdatedListener, so every purchase flow result, including
 * cancellations and errors, arrives in onPurchasesUpdated.
 */
public class GoogleAuthorisation implements Authorisation, StoreSubscriptionAuthorization, PurchasesUpdatedListener {
    /**
     * Holds what the backend reported: the active flag, message, user info and the list of granted
     * issues. hasPurchasedProductIdentifier and isSubscribed read it.
     */
    private Subscription subscription = new Subscription("GooglePlay");
    /**
     * Becomes true on the first verify response that carries data, even a malformed one.
     * processPendingCredentialRequests waits for it, and requestCredentialsForProductIdentifier
     * only fails fast once it is set.
     */
    boolean hasVerifiedSubscription = false;
    /**
     * True while the head of the queue is being worked on; requestCredentialsForProductIdentifier
     * starts processing only when this is false.
     */
    boolean processingRequests = false;

    /**
     * Worked first-in first-out; the head stays in the list until its request finishes, and a
     * second request for an identifier already queued (compared case-insensitively) is not added.
     */
    ArrayList<CredentialsRequest> pendingCredentialsRequests = new ArrayList<CredentialsRequest>();

    /**
     * Keys are the SKU strings returned by Play; skuDetails lowercases the id before looking it up
     * here.
     */
    private HashMap<String, SkuDetails> inAppPurchasesProductsCache; // cache in-app purchases here

    private HashMap<String, SkuDetails> subscriptionProductsCache; // cache subscription products here

    /**
     * Keyed by SKU and holds only purchases in the PURCHASED state, because processPurchase
     * returns early for any other state.
     */
    private HashMap<String, Purchase> purchasesCache; // cache in-app and subscription purchases here

    /**
     * Entries are only added or overwritten per SKU; this is the first source for
     * encodedReceiptData and is what hasPreviouslyOwned checks.
     */
    private HashMap<String, PurchaseHistoryRecord> purchaseHistory; // cache past purchases here

    /**
     * Built in the constructor as the base plus "verify_subscription".
     */
    String verifyEndpoint;
	/**
	 * A format template whose %s receives the URL-encoded SKU in validateAccess, with an optional
	 * uuid parameter already appended.
	 */
	String editionCredentialsEndpoint;
	/**
	 * Stored lowercased. When null, requestCredentialsForProductIdentifier rejects unowned items
	 * once verified, and canPurchaseProductIdentifier ignores in-app SKUs.
	 */
	String skuPrefix;
	
	/**
	 * Matched against lowercased ids in isSubscriptionProduct, so entries only match if they are
	 * lowercase themselves.
	 */
	private ArrayList<String> subscriptionSkus;

    /**
     * Created lazily by connectToGooglePlay and reused across reconnections.
     */
    private BillingClient billingClient;

    // Represents 3 possible states of connection to Google Play:
    // - it is currently established (true)
    // - it is currently broken (false)
    // - we are in the process of connection (null)
    private Boolean billingClientIsReady;

    /**
     * Set by initiatePurchase and cleared either in onPurchasesUpdated or in
     * completePendingPurchase; while it is set, further purchases are ignored.
     */
    CredentialsRequest pendingPurchaseRequest; // single pending purchase request

    public GoogleAuthorisation(String endpoint_base,String skuPrefixIn,ArrayList<String> subscriptionSkusIn, String uuid) {
        inAppPurchasesProductsCache = new HashMap<String, SkuDetails>();
        subscriptionProductsCache = new HashMap<String, SkuDetails>();
        purchasesCache = new HashMap<String, Purchase>();
        purchaseHistory = new HashMap<String, PurchaseHistoryRecord>();

        // A trailing slash is added only when missing, so both "base" and "base/" give
        // "base/verify_subscription".
        verifyEndpoint = endpoint_base + (endpoint_base.endsWith("/") ? "" : "/") + "verify_subscription";

        editionCredentialsEndpoint = endpoint_base + (endpoint_base.endsWith("/") ? "" : "/") + "edition_credentials?sku=%s";

        // A null or empty uuid leaves the credentials URL with only the sku parameter.
        if (uuid != null && uuid.length()!=0) {
            try {
                editionCredentialsEndpoint += "&uuid=" + URLEncoder.encode(uuid, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
        }

        // Lowercased so that startsWith checks match the lowercased product ids used elsewhere.
        if (skuPrefixIn != null)
            skuPrefix = consistentProductId(skuPrefixIn);
        else
            Log.log("GooglePlay: Single issue purchases are not enabled in the config");

        subscriptionSkus = subscriptionSkusIn;
        // subscriptionSkusIn must not be null, because isEmpty is called on it directly.
        if (subscriptionSkus.isEmpty())
            Log.log("GooglePlay: Subscription purchases are not enabled in the config");

        // The connection is asynchronous, and refreshDataAfterConnect runs only if billing setup
        // reports OK.
        connectToGooglePlay(() -> refreshDataAfterConnect());

        // The strings name methods of this class, so renaming refreshData, refreshSkuCaches or
        // removeAuthReferences means these strings must change too.
        NotificationCenter.addObserver(this, "refreshData", Application.WillEnterForegroundNotification, null);
        NotificationCenter.addObserver(this, "refreshSkuCaches", DocumentManager.OPDSChangedNotification, null);
        NotificationCenter.addObserver(this, "removeAuthReferences", Application.WillTerminateNotification, null);
    }

    /**
     * The flow needs the current top activity; its result is delivered to onPurchasesUpdated, not
     * returned here.
     */
    private void launchPurchaseFlow(SkuDetails sku) {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build();
        billingClient.launchBillingFlow(Application.topActivity(), flowParams);
    }

    // MARK: Notifications

    protected static Dictionary buildNotificationDictionary(Authorisation.ChangeType type, Object extra) {
        return buildNotificationDictionary(type,null,extra);
    }

    /**
     * The built dictionary always carries "provider" and "type"; "identifier" and "extra" are left
     * out when null.
     */
    static private Dictionary buildNotificationDictionary(Authorisation.ChangeType type, String identifier, Object extra) {
        Dictionary params = new Dictionary();
        params.setObject("Google Play", "provider");
        if (identifier != null)
            params.setObject(identifier, "identifier");
        params.setObject(type, "type");
        if (extra != null)
            params.setObject(extra, "extra");
        return params;
    }

    // MARK: Connecting and disconnecting

    private void refreshDataAfterConnect() {
        refreshData();
    }

    /**
     * A connected store runs the completion at once. On the first call the client is built and its
     * state set to false, so a connection starts. A call made while connecting (state null)
     * retries the same completion every 0.2 seconds. After a disconnect (state false) the existing
     * client connects again. The completion runs only when setup returns OK.
     */
    private void connectToGooglePlay(Runnable completion) {
        if (storeIsAvailable()) {
            completion.run();
            return;
        }

        if (billingClient == null) {
            billingClient = BillingClient.newBuilder(Application.context())
                    .setListener(this)
                    .enablePendingPurchases()
                    .build();
            // Starts as false rather than null, so the check below goes on to start the first
            // connection.
            billingClientIsReady = false;
        }

        if (billingClientIsReady == null) {
            // The string names this method; the same completion is passed back on each retry until
            // the connecting state clears.
            Dispatch.performSelectorAfterDelay(this,"connectToGooglePlay",completion, 0.2f);
            return;
        }
        // Marks the client as connecting, so that concurrent callers wait instead of starting a
        // second connection.
        billingClientIsReady = null;
        // Start the setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        billingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingServiceDisconnected() {
                // storeIsAvailable now returns false, so the next makeBillingClientRequest starts
                // a reconnection.
                billingClientIsReady = false;
                Log.log("GooglePlayBilling: service was disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    billingClientIsReady = true;
                    Log.log("GooglePlayBilling: service has connected");
                    completion.run();
                } else {
                    billingClientIsReady = false;
                    Log.log("GooglePlayBilling: service connection could not be made - %s", billingResult.getDebugMessage());
                }
            }
        });
    }

    // MARK: String Utilities

    protected static String consistentProductId(String productId) {
        // Null passes through unchanged. Only the case changes, with no trimming, so "Issue_42"
        // becomes "issue_42".
        if (productId == null)
            return null;

        return productId.toLowerCase();
    }

    private void disconnectFromGooglePlay() {
        if (billingClient != null)
            billingClient.endConnection();
    }

    // MARK: Interacting with Google Play

    private void resumeCredentialRequests() {
        processPendingCredentialRequests();
    }

    /**
     * Requires pendingPurchaseRequest to be set. A subscription purchase succeeds without
     * credentials, so all three values passed are null.
     */
    private void completePendingPurchase() {
        pendingPurchaseRequest.runSuccess(null,null,null);
        pendingPurchaseRequest = null;
    }

    /**
     * Matching ignores case, the same as clearCredentialsRequest, so "Issue_1" and "issue_1" count
     * as one request.
     */
    private boolean hasCredentialsRequestForIdentifier(String identifier) {
        for (CredentialsRequest request: pendingCredentialsRequests) {
            if (request.identifier.equalsIgnoreCase(identifier))
                return true;
        }

        return false;
    }

    private void verifyThenResumeCredentials() {
        verifySubscription(() -> resumeCredentialRequests());
    }

    /**
     * The request is stored before connecting so that a second purchase attempt made during the
     * connection is rejected, and so that onPurchasesUpdated can tie the result to this request.
     */
    private void initiatePurchase(SkuDetails sku, CredentialsRequest pendingRequest) {
        if (pendingPurchaseRequest != null) {
            Log.log("GooglePlayBilling: purchase request is ignored while another is currently in progress");
            return;
        }
        pendingPurchaseRequest = pendingRequest; // Set this before even getting to launching.
        makeBillingClientRequest(() -> launchPurchaseFlow(sku));
    }

    private void querySubsPurchaseHistoryAndRun(Runnable runnable) {
        querySubsPurchaseHistory(runnable);
    }

    /**
     * The runnable runs only on an OK response, so a failed history query stops any chain of
     * queries waiting on it.
     */
    private void runPurchaseHistoryQuery(String skuType, Runnable runnable) {
        billingClient.queryPurchaseHistoryAsync(skuType, (billingResult, purchasesList) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode == BillingClient.BillingResponseCode.OK) {

                Log.log("GooglePlayBilling: %s purchases query returned %d", skuType, purchasesList != null ? purchasesList.size() : 0);

                if (purchasesList != null) {
                    for (PurchaseHistoryRecord purchase : purchasesList) {
                        // A later record for the same SKU replaces the earlier one.
                        purchaseHistory.put(purchase.getSku(), purchase);
                    }
                }

                runnable.run();
            } else {
                Log.log("GooglePlayBilling: bad response from %s history query - %s", skuType, billingResult.getDebugMessage());
            }
        });
    }

    /**
     * If the store is not connected, the request becomes the completion of connectToGooglePlay and
     * runs only after a successful setup.
     */
    private void makeBillingClientRequest(Runnable request) {
        if (storeIsAvailable())
            request.run();
        else {
            connectToGooglePlay(request);
            // N.B. This request gets lost when aborted. How long should one wait for it to (re)connect?
        }
    }

    /**
     * queryPurchases is a synchronous call, so this must run only while connected, which is why
     * callers go through makeBillingClientRequest.
     */
    private void runPurchasesQuery(String skuType) {
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(skuType);
        BillingResult billingResult = purchasesResult.getBillingResult();
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            List<Purchase> purchases = purchasesResult.getPurchasesList();

            Log.log("GooglePlayBilling: %s purchases query returned %d", skuType, purchases != null ? purchases.size() : 0);

            // The type is passed so that only cached entries of that type are replaced, leaving
            // the other type's purchases intact.
            if (purchases != null)
                processPurchases(purchases, skuType);
        } else {
            Log.log("GooglePlayBilling: bad response from %s purchases query - %s", skuType, billingResult.getDebugMessage());
        }
    }

    /**
     * Only PURCHASED purchases go on to be cached; pending and unspecified ones are logged and
     * dropped.
     */
    private void processPurchase(Purchase purchase) {
        String productId = purchase.getSku();
        int purchaseState = purchase.getPurchaseState();
        switch (purchaseState) {
            case Purchase.PurchaseState.PURCHASED:
                break;
            case Purchase.PurchaseState.PENDING:
                Log.log("GooglePlayBilling: user has pending purchase - %s", productId);
                return;
            case Purchase.PurchaseState.UNSPECIFIED_STATE:
                Log.log("GooglePlayBilling: user has purchase in unspecified state %s", productId);
                return;
        }

        if (verifyPurchase(purchase)) {
            purchasesCache.put(productId, purchase);

            // Play Billing refunds purchases that are left unacknowledged, so each new purchase is
            // acknowledged once it is cached. Failures are only logged.
            if (!purchase.isAcknowledged()) { // pass the purchase to Google Play
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.log("GooglePlayBilling: purchase %s was successfully acknowledged by Google Play", productId);
                    } else {
                        Log.log("GooglePlayBilling: purchase %s was not acknowledged by Google Play - %d %s", productId, responseCode, billingResult.getDebugMessage());
                    }
                });
            }
        } else {
            Log.log("GooglePlayBilling: could not verify payload - %s", purchase.getDeveloperPayload());
        }
    }

    private void processPurchases(List<Purchase> purchasesList) {
        processPurchases(purchasesList,null);
    }

    /**
     * With no type, the whole cache is rebuilt from the list. With a type, each listed SKU found
     * in that type's details cache is removed first and then re-added only if still PURCHASED. For
     * example, a subscription that turned pending is dropped.
     */
    private void processPurchases(List<Purchase> purchasesList, String purchasesType) {
        if (purchasesType == null)
            purchasesCache.clear();
        else {
            final HashMap<String, SkuDetails> skuDetailsCache = purchasesType.equals(BillingClient.SkuType.INAPP) ? inAppPurchasesProductsCache : subscriptionProductsCache;
            for (Purchase purchase: purchasesList) {
                String productId = purchase.getSku();
                if (skuDetailsCache.get(productId) != null)
                    purchasesCache.remove(productId);
            }
        }

        for (Purchase purchase: purchasesList) {
            processPurchase(purchase);
        }

        // Posted after every batch, even an empty one, so observers can re-read purchase state.
        NotificationCenter.postNotification("KGAuthChangeNotification",this,buildNotificationDictionary(ChangeType.restore,null));
    }

    private void verifySubscriptionAfterHistory() {
        verifySubscription();
    }

    /**
     * Details are merged into the cache for the given type. Existing entries are overwritten per
     * SKU but never removed, and on an error response the cache is left as it was.
     */
    private void querySkuDetails(ArrayList<String> productIds, String skuType) {
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder().setSkusList(productIds).setType(skuType);
        billingClient.querySkuDetailsAsync(params.build(),
                (billingResult, skuDetailsList) -> {
                    int responseCode = billingResult.getResponseCode();
                    if (responseCode == BillingClient.BillingResponseCode.OK) {
                        Log.log("GooglePlayBilling: %s SKU details query returned %d", skuType, skuDetailsList != null ? skuDetailsList.size() : 0);

                        if (skuDetailsList != null)
                            for (SkuDetails skuDetails : skuDetailsList) {
                                String sku = skuDetails.getSku();
                                (skuType.equals(BillingClient.SkuType.SUBS) ? subscriptionProductsCache : inAppPurchasesProductsCache).put(sku, skuDetails);
                            }
                    } else {
                        Log.log("GooglePlayBilling: bad response from %s SKU details query  - %s", skuType, billingResult.getDebugMessage());
                    }
                }
        );
    }

    /**
     * The product id is lowercased, and the cache is chosen by whether the id is a configured
     * subscription SKU; the method returns null when nothing is cached.
     */
    private SkuDetails skuDetails(String productIdentifier) {
        String productId = consistentProductId(productIdentifier);
        return (isSubscriptionProduct(productId) ? subscriptionProductsCache : inAppPurchasesProductsCache).get(productId);
    }

    /**
     * An error is shown first, but the subscription is verified in every case, so server state is
     * refreshed even after a failed subscribe.
     */
    private void onSubscribeCompleted(String identifier, String username, String password, Dictionary headers, AuthError error) {
        if (error != null)
            AuthHelper.displayAuthError(error);

        verifySubscription();
    }

    // FIXME: Implement this.
    private boolean verifyPurchase(Purchase purchase) {
        return true;
    }

    // MARK: Verify subscription (uses pugpig backend)

    private void verifySubscription() {
        verifySubscription(null);
    }

    /**
     * The receipt is sent as a form body "receipt=<base64>". Uri.Builder percent-encodes the
     * Base64 text, including the line breaks Base64.DEFAULT inserts, and the reply is handled on
     * the download callback.
     */
    private void verifySubscription(Runnable completion) {
        final String encoded = encodedReceiptData();

        URL url = URLUtils.URLWithString(verifyEndpoint);

        Log.log("GoogleAuth VerifyingSubscription %s :", url);

        URLRequest req = new URLRequest(url);
        req.setHTTPMethod("POST");
        Uri.Builder builder = new Uri.Builder();
        builder.appendQueryParameter("receipt", encoded);
        String query = builder.build().getEncodedQuery();
        req.setHTTPBody(StringUtils.stringDataUsingEncoding(query, "UTF-8"));


        new AsynchronousDownloader(req, (URLResponse response, byte[] data, Exception error) -> {
            handleVerifyResponse(completion, response, data, error);
        });
    }

    /**
     * Expects XML such as <subscription state="active" message="..."> with optional userinfo
     * categories and issues/issue elements. Every path, error or success, runs the completion
     * exactly once and posts either an error or an access notification.
     */
    private void handleVerifyResponse(Runnable completion, URLResponse response, byte[] data, Exception error) {
        if (data == null || error != null) {
            Log.log("GoogleAuth: error: %s", error != null ? error.getLocalizedMessage() : "(null)");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));

            if (completion != null)
                completion.run();

            return;
        }

        Log.log("GoogleAuth VerifyingSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

        // Set before the body is checked, so even an invalid reply lets the credential queue stop
        // waiting.
        hasVerifiedSubscription = true;

        XMLDOMParser dom = new XMLDOMParser(data);

        if (dom.stringFromQuery("/subscription") == null) {
            Log.log("GoogleAuth: invalid response from server");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));
            if (completion != null)
                completion.run();
            return;
        }

        // User info is replaced only when a userinfo element is present; otherwise the earlier
        // value stays.
        if (dom.stringFromQuery("/subscription/userinfo") != null)
            subscription.setUserInfo(dom.categoriesFromQuery("/subscription/userinfo/category"));

        subscription.setSubscriptionMessage(dom.stringFromQuery("/subscription/@message"));

        String state = dom.stringFromQuery("/subscription/@state");

        if (state == null) {
            Log.log("GoogleAuth: invalid response from server, no state attribute");
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, null));
            if (completion != null)
                completion.run();
            return;
        }

        // Any state other than "active", compared case-insensitively, marks the subscription
        // inactive.
        subscription.setSubscriptionActive(state.equalsIgnoreCase("active"));

        // With no issues element, the issue list is cleared to null rather than kept from an
        // earlier reply.
        if (dom.stringFromQuery("/subscription/issues") == null) {
            subscription.setIssues(null);
            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));
            if (completion != null)
                completion.run();
            return;
        }

        ArrayList<String> issues = dom.stringsFromXPath("/subscription/issues/issue");
        if (issues == null) {
            issues = new ArrayList<String>();
        }

        Log.log("GoogleAuth: user has access to %d issues via subscription", issues.size());

        // Lowercased and trimmed to match ids from consistentProductId, so " Issue_7 " becomes
        // "issue_7".
        ArrayList<String> notNullLowercaseIssues = new ArrayList<>();
        for (String issue:issues) {
            notNullLowercaseIssues.add(issue.toLowerCase().trim());
        }
        subscription.setIssues(notNullLowercaseIssues);

        NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.access, null));

        if (completion != null)
            completion.run();
    }

    // MARK: Authoriser implementation

    public boolean canPurchaseProductIdentifier(String productIdentifier) {
        // Subscription SKUs are always eligible, and in-app SKUs only when a prefix is configured;
        // either way the SKU details must already be cached.
        if (isSubscriptionProduct(consistentProductId(productIdentifier)) || skuPrefix != null) {
            return skuDetails(productIdentifier) != null;
        }
        return false;
    }

    /**
     * Removes the queue head when its identifier matches, case-insensitively; callers use it after
     * the head request has finished.
     */
    protected void clearCredentialsRequest(String identifier){
        while ( pendingCredentialsRequests.size() > 0) {
            CredentialsRequest possibleRequest = pendingCredentialsRequests.get(0);
            if (possibleRequest.identifier.equalsIgnoreCase(identifier)) {
                pendingCredentialsRequests.remove(0);
                break;
            }

        }
    }

    /**
     * Builds a JSON array of {"r": receipt object, "s": signature}, with at most one entry per
     * SKU. History comes first and current purchases are added only for SKUs not yet present. For
     * example, history records A and B plus a current purchase of A give two entries. Empty caches
     * encode "[]".
     */
    @Override
    public String encodedReceiptData() {
        ArrayList<String> productIds = new ArrayList<>(); // check that productId has not been added (to account for overlap between queries)
        JSONArray outputJson = new JSONArray(); // JSON array to be used to hold signed receipt objects and signatures

        for (PurchaseHistoryRecord pastPurchase: purchaseHistory.values()) { // get receipt details for past purchases
            String productId = pastPurchase.getSku();
            if (productIds.contains(productId))
                continue;
            JSONObject purchaseDetails = new JSONObject(); // JSON object to be added to output array
            try {
                purchaseDetails.put("r", new JSONObject(pastPurchase.getOriginalJson())); // receipt details
                purchaseDetails.put("s", pastPurchase.getSignature()); // signature
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", pastPurchase.getSku());
                // A skipped entry leaves its SKU free to be filled from the current purchases
                // below.
                continue;
            }
            productIds.add(productId);
            outputJson.put(purchaseDetails); // add object to JSON array
        }

        for (Purchase currentPurchase: purchasesCache.values()) { // get receipt details for current purchases
            String productId = currentPurchase.getSku();
            if (productIds.contains(productId))
                continue;
            JSONObject purchaseDetails = new JSONObject(); // JSON object to be added to output array
            try {
                purchaseDetails.put("r", new JSONObject(currentPurchase.getOriginalJson())); // receipt details
                purchaseDetails.put("s", currentPurchase.getSignature()); // signature
            } catch (JSONException e) {
                Log.log("GooglePlayBilling: purchase %s couldn't added to universal receipt", currentPurchase.getSku());
                continue;
            }
            productIds.add(productId);
            outputJson.put(purchaseDetails); // add object to JSON array
        }
        String jsonStr = outputJson.toString();
        byte[] jsonBytes = jsonStr.getBytes();
        return Base64.encodeToString(jsonBytes, Base64.DEFAULT); // encode output as string for server
    }

    @Override
    public String freeTrialPeriod(String productIdentifier) {
        SkuDetails skuDetails = skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getFreeTrialPeriod() : null;
    }

    @Override
    public boolean hasPreviouslyOwned(String productIdentifier) {
        return this.purchaseHistory.get(productIdentifier) != null;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // A subscription SKU counts as purchased when it sits in purchasesCache. Any other id,
        // including an in-app purchase, counts only if the backend's subscription grants it.
        final String productId = consistentProductId(productIdentifier);

        if (isSubscriptionProduct(productId) && purchasesCache.get(productId) != null)
            return true;

        return subscription.grantsAccessToIdentifier(productId);
    }

    @Override
    public String introductoryPrice(String productIdentifier) {
        SkuDetails skuDetails = skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getIntroductoryPrice() : null;
    }

    @Override
    public int introductoryPriceCycles(String productIdentifier) {
        SkuDetails skuDetails = skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getIntroductoryPriceCycles() : 0;
    }

    @Override
    public String introductoryPricePeriod(String productIdentifier) {
        SkuDetails skuDetails = skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getIntroductoryPricePeriod() : null;
    }

    @Override
    public boolean isSubscribed() {
        // Any configured subscription SKU that is purchased, or granted by the backend, is enough;
        // otherwise the backend's active flag decides.
        for (String productIdentifier: subscriptionSkus) {
            if (hasPurchasedProductIdentifier(productIdentifier))
                return true;
        }

        return subscription.subscriptionActive();
    }

    public boolean isSubscriptionProduct(String productIdentifier) {
        return subscriptionSkus.contains(consistentProductId(productIdentifier));
    }

    @Override
    public String key() { return "http://schema.pugpig.com/productid/google"; }

    public String message() {  // Use subscription details to determine message for users
        return subscription.message();
    }

    //  Purchasing or restoring product, or updating data for subscription
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // On OK, a single purchase while a request is pending completes that request; any other
        // list is treated as a refresh. On errors, the response code is turned into a failure code
        // for the pending request.
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (purchases == null) {
                Log.log("GooglePlayBilling: received updated purchases, but the list was null");
                return;
            }

            Log.log("GooglePlayBilling: received updated purchases, returned %d purchases", purchases.size());

            // With no pending request, or with several purchases, the list is handled as a full
            // refresh, which also clears and rebuilds purchasesCache.
            if (pendingPurchaseRequest == null || purchases.size() != 1) {
                processPurchases(purchases);
                return;
            }

            Purchase purchase = purchases.get(0);

            processPurchase(purchase);

            final String identifier = pendingPurchaseRequest.identifier;

            // A subscription keeps its pending request until the history refresh calls
            // completePendingPurchase. A single issue instead reverifies with the backend, then
            // resumes the queue, where its request is still at the head.
            boolean isSubscription = isSubscriptionProduct(identifier);

            // Refresh the purchase history, then complete the purchase request (or verify and resume credential requests).
            final Runnable restore = isSubscription ? () -> completePendingPurchase() : () -> verifyThenResumeCredentials();

            final ChangeType changeType = isSubscription ? ChangeType.subscribe :  ChangeType.purchase;

            // Clearing this now lets a new purchase start while the single-issue request waits for
            // reverification in the queue.
            if (!isSubscription)
                pendingPurchaseRequest = null;

            // The history is queried again so that the new purchase is included in the receipt
            // sent for verification or credentials.
            queryPurchaseHistory(restore);

            NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(changeType,identifier,purchase));

            return;
        }

        Log.log("GooglePlayBilling: received updated purchases - %s", billingResult.getDebugMessage());

        // No pendingPurchaseRequest? We're not trying to buy anything.
        if (pendingPurchaseRequest == null) {
            return;
        }

        // Failure codes: -5 unavailable, -3 cancelled (not shown to the user), -1 with a message
        // for an item already owned or an unknown error, and -2 for service timeouts or
        // disconnections.
        if (responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE) {
            // N.B. This can also be because the item is not *setup* for sale.
            pendingPurchaseRequest.runFailure(-5);
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            pendingPurchaseRequest.runFailureWithoutDisplay(-3);
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            pendingPurchaseRequest.runFailure(-1, StringUtils.getLocalizedString("pugpig_auth_google_error_item_already_owned", "You already own this item."));

            // Purchases are queried again so that the item already owned lands in purchasesCache.
            queryPurchases();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT
                || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE) {
            pendingPurchaseRequest.runFailure(-2);
        }
        else {
            pendingPurchaseRequest.runFailure(-1,StringUtils.getLocalizedString("pugpig_auth_google_error_unknown", "The store did not complete this purchase."));
        }

        String identifier = pendingPurchaseRequest.identifier;

        pendingPurchaseRequest = null;

        // Subscription requests are never queued, so only a failed single-issue request is removed
        // from the queue before processing goes on.
        if (!isSubscriptionProduct(identifier)) {
            clearCredentialsRequest(identifier);
            processPendingCredentialRequests();
        }
    }

    @Override
    public String price(String productIdentifier) {
        SkuDetails details = skuDetails(productIdentifier);
        return details != null ? details.getPrice() : null;
    }

    @Override
    public String priceCurrency(String productIdentifier) {
        SkuDetails details = skuDetails(productIdentifier);
        return details != null ? details.getPriceCurrencyCode() : null;
    }

    @Override
    public double priceValue(String productIdentifier) {
        SkuDetails details = skuDetails(productIdentifier);
        // Micros become currency units, so 4990000 gives 4.99; without cached details the result
        // is 0.
        return details != null ? details.getPriceAmountMicros()/1000000.0 : 0;
    }

    void processPendingCredentialRequests() {
        // Reschedules itself until the store is available and the subscription has been verified.
        Dispatch.cancelPreviousPerformRequestsWithSelector(this, "processPendingCredentialRequests", null);

        // Earlier scheduled runs are cancelled first, so at most one retry every 0.2 seconds is
        // pending while the store connects or verification is awaited.
        if (!storeIsAvailable() || !hasVerifiedSubscription) {
            Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
            return;
        }

        if (pendingCredentialsRequests.isEmpty()) {
            processingRequests = false;
            return;
        }

        processingRequests = true;

        // Let's not remove the request until it completes...
        final CredentialsRequest request = pendingCredentialsRequests.get(0);

        final String identifier = request.identifier;

        // Owned items fetch credentials from the backend. Unowned items with cached details start
        // a purchase, and unknown items fail with -1 and are dropped.
        if (hasPurchasedProductIdentifier(identifier)) {
            validateAccess(request);
        } else {
            final SkuDetails sku = skuDetails(identifier);
            if (sku == null) {
                request.runFailure(-1);
                pendingCredentialsRequests.remove(0);
                // The next request is scheduled rather than run directly, so that a long run of
                // failures does not recurse.
                Dispatch.performSelectorAfterDelay(this, "processPendingCredentialRequests", null, 0.2f);
                return;
            }
            // We run purchase immediately and not queue it up.
            initiatePurchase(sku, request);
        }
    }

    void queryInAppPurchaseHistory(Runnable runnable) {
        queryPurchaseHistory(BillingClient.SkuType.INAPP,runnable);
    }

    /**
     * Queries in-app history, then subscription history if any SKUs are configured, then the
     * runnable; each step runs the next only on an OK response.
     */
    void queryPurchaseHistory(Runnable runnable) {
        if (!subscriptionSkus.isEmpty())
            queryInAppPurchaseHistory(() -> querySubsPurchaseHistoryAndRun(runnable));
        else
            queryInAppPurchaseHistory(runnable);
    }

    void queryPurchaseHistory(String skuType, Runnable runnable) {
        makeBillingClientRequest(() -> runPurchaseHistoryQuery(skuType,runnable));
    }

    /**
     * The two types are queried independently, with no ordering between their results.
     */
    void queryPurchases() {
        queryPurchases(BillingClient.SkuType.INAPP);

        if (!subscriptionSkus.isEmpty())
            queryPurchases(BillingClient.SkuType.SUBS);
    }

    void queryPurchases(String skuType) {
        makeBillingClientRequest(() -> runPurchasesQuery(skuType));
    }

    void querySubsPurchaseHistory(Runnable runnable) {
        queryPurchaseHistory(BillingClient.SkuType.SUBS,runnable);
    }

    /**
     * SKU details, current purchases and history are all refreshed; only the subscription
     * verification waits, and only for the history queries to finish.
     */
    void refreshData() {
        refreshSkuCaches();
        queryPurchases();
        queryPurchaseHistory(()->verifySubscriptionAfterHistory());
    }

    /**
     * Subscription ids come from the configuration. In-app ids come from documents that require
     * authorisation and, when a prefix is set, start with it: prefix "mag_" keeps "MAG_12" as
     * "mag_12" but skips "other_3".
     */
    void refreshSkuCache(String skuType){
        ArrayList<String> productIds = new ArrayList<>();

        if (skuType.equals(BillingClient.SkuType.SUBS)) {
            productIds.addAll(subscriptionSkus);
        }
        else {
            // Collect product ids of documents that require authorisation and match the sku prefix (if any).
            for (Document d:DocumentManager.sharedManager().documents()) {

                String productIdentifier = d.productIdForAuthoriser(this);

                productIdentifier = consistentProductId(productIdentifier);
                if (productIdentifier != null) {
                    if (skuPrefix == null || productIdentifier.startsWith(skuPrefix)) {
                        if (d.requiresAuthorisation())
                            productIds.add(productIdentifier);
                    }
                }

            }
        }

        if (productIds.isEmpty()) {
            Log.log("GooglePlayBilling: no %s skus to query", skuType);
            return;
        }

        makeBillingClientRequest(() -> querySkuDetails(productIds, skuType));
    }

    void refreshSkuCaches() {
        refreshSkuCache(BillingClient.SkuType.INAPP);
        if (!subscriptionSkus.isEmpty())
            refreshSkuCache(BillingClient.SkuType.SUBS);
    }

    /**
     * Ends the connection and fails every queued request with -1. Exceptions from handlers are
     * swallowed so that the queue is always emptied.
     */
    void removeAuthReferences() {
        disconnectFromGooglePlay();
        while (pendingCredentialsRequests.size() > 0) {
            try {
                pendingCredentialsRequests.get(0).runFailure(-1);
            } catch (Exception e) {
            }
            pendingCredentialsRequests.remove(0);
        }
        processingRequests = false;
    }

    @Override
    public void requestCredentialsForProductIdentifier(String productIdentifier, AuthCompletionHandler completionHandler) {
        // Before verification every request is queued. Afterwards, ids the backend does not grant
        // fail at once with -6 when no details are cached, or -5 when they are outside the prefix.
        // A duplicate of a queued id is dropped without calling its handler.
        String productId = consistentProductId(productIdentifier);
        SkuDetails sku = skuDetails(productId);

        final CredentialsRequest request = new CredentialsRequest(productId, completionHandler);

        if (hasVerifiedSubscription && !subscription.grantsAccessToIdentifier(productId)) {
            if (sku == null) {
                request.runFailure(-6);
                return;
            }
            if (skuPrefix == null || !productId.startsWith(skuPrefix)) {
                request.runFailure(-5);
                return;
            }
        }

        if (!hasCredentialsRequestForIdentifier(productId)) {
            pendingCredentialsRequests.add(request);
            if (!processingRequests)
                processPendingCredentialRequests();
        }
    }

    public Boolean storeIsAvailable() {
        // Both this class's own state and the client's isReady must be true; a null state, meaning
        // a connection is in progress, counts as unavailable.
        return billingClientIsReady != null && billingClientIsReady && billingClient != null && billingClient.isReady();
    }

    // MARK: Store methods (StoreSubscriptionAuthorisor Interface)

    @Override
    public void subscribe(String productIdentifier) {
        // Rejects SKUs that are not cached subscription products (-5) and SKUs already held (-1).
        // Otherwise it starts a purchase whose completion reverifies with the backend.
        String productId = consistentProductId(productIdentifier);

        SkuDetails skuDetails = subscriptionProductsCache.get(productId);

        if (skuDetails == null || !isSubscriptionProduct(productId)) {
            AuthHelper.displayAuthError(new AuthError(-5));   // Invalid productId
            return;
        }

        if (hasPurchasedProductIdentifier(productId)) {
            AuthHelper.displayAuthError(new AuthError(-1));
            return;
        }

        initiatePurchase(skuDetails,new CredentialsRequest(productId, (identifier, username, password, headers, error) -> onSubscribeCompleted(identifier,username,password,headers,error)));
    }

    @Override
    public String subscriptionPeriod(String productIdentifier) {
        SkuDetails skuDetails = skuDetails(productIdentifier);
        return skuDetails != null ? skuDetails.getSubscriptionPeriod() : null;
    }

    public Subscription subscription() {
        return subscription;
    }

    public Dictionary userInfo() {
        return subscription.userInfo();
    }

    // MARK: Access checking (backend)

    /**
     * Request credentials for this issue
     */
    protected void validateAccess(CredentialsRequest request) {
        // Sends the receipt to the credentials endpoint for this SKU. Success needs either a
        // non-empty userid and password or at least one named header element; both outcomes remove
        // the head request and move the queue on.
        final String identifier = consistentProductId(request.identifier);

        String jsonBase64 = encodedReceiptData(); // get the base64 representation of the universal receipt

        try {
            // The SKU is URL-encoded before being placed in the template, while the log below
            // shows it unencoded.
            URL url = URLUtils.URLWithString(String.format(editionCredentialsEndpoint, URLEncoder.encode(identifier, "UTF-8")));
            Log.log("GoogleAuth RequestCredentials %s", String.format(editionCredentialsEndpoint, identifier));

            URLRequest req = new URLRequest(url);
            req.setHTTPMethod("POST"); // allow POST for sending base64
            Uri.Builder builder = new Uri.Builder();
            builder.appendQueryParameter("receipt", jsonBase64);
            String query = builder.build().getEncodedQuery();
            req.setHTTPBody(StringUtils.stringDataUsingEncoding(query, "UTF-8"));

            new AsynchronousDownloader(req, (URLResponse response, byte[] data, Exception error) -> {
                boolean success = false;

                // Stays -1 when the reply has data but neither credentials nor a known error
                // status.
                int failureCode = -1;

                String failureMessage = null;

                if (data == null || error != null) {
                    Log.log("GoogleAuth RequestedCredentials error: %s", error != null ? error.getLocalizedMessage() : "(null)");
                    success = false;
                    // -2 marks a transport failure or an empty body.
                    failureCode = -2;
                } else {
                    // The response carries credentials, so only its size is logged.
                    Log.log("GoogleAuth RequestedCredentials: received %d bytes", data.length);
                    XMLDOMParser dom = new XMLDOMParser(data);

                    String errorStatus;

                    // Fall back to the error status nested in the credentials element.
                    if ((errorStatus = dom.stringFromQuery("/error/@status")) == null) {
                        errorStatus = dom.stringFromQuery("/credentials/error/@status");
                    }

                    failureMessage = dom.stringFromQuery("/credentials/error/@message");

                    // PurchaseCancelled maps to -3 and SubscriptionExpired to -4; any other
                    // non-empty status keeps -1.
                    if (errorStatus != null && errorStatus.length() > 0) {
                        failureCode = -1;
                        if (errorStatus.equalsIgnoreCase("PurchaseCancelled"))
                            failureCode = -3;
                        else if (errorStatus.equalsIgnoreCase("SubscriptionExpired"))
                            failureCode = -4;
                    }

                    String username = dom.stringFromQuery("/credentials/userid");
                    String password = dom.stringFromQuery("/credentials/password");
                    Dictionary headers = dom.dictionaryFromQuery("/credentials/header", "@name");

                    success = ((username != null && password != null && username.length() > 0 && password.length() > 0) || (headers != null && headers.count() > 0));

                    if (success) {
                        request.runSuccess(username, password, headers);
                        clearCredentialsRequest(identifier);
                    }
                }

                if (!success) {
                    request.runFailure(failureCode,failureMessage);

                    clearCredentialsRequest(identifier);

                    // Unlike the verify errors, this notification carries the identifier of the
                    // edition that failed.
                    NotificationCenter.postNotification("KGAuthChangeNotification", this, buildNotificationDictionary(ChangeType.error, identifier, null));
                }

                // Runs after either outcome so that the next queued request is handled.
                processPendingCredentialRequests();
            });
        } catch (UnsupportedEncodingException e) {
        }
    }
}
