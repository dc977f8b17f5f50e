/*
 * Checks how the multi-store authorisation picks a store to buy from, and how it passes prices,
 * purchases and transaction ids on to that store's authorisation. Each test starts with the static
 * choice set to UNDEFINED and uses the app's authorisation object. Google answers come from the
 * billing library's PlayStore test hooks. Amazon answers are fed in by calling the Amazon
 * authorisation's response callbacks directly, and the test store is driven through its
 * confirmation dialog.
 */
package com.altero.pugpig.net.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.AppHarness;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation.Store;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.NotificationCenter;
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder;
import com.amazon.device.iap.internal.model.ReceiptBuilder;
import com.amazon.device.iap.internal.model.UserDataBuilder;
import com.amazon.device.iap.internal.model.UserDataResponseBuilder;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StoreChoiceTest extends AppHarness {
    /**
     * SKU used for most prices and purchases below; the annual and monthly SKUs appear only where
     * introductory pricing is checked.
     */
    static final String ISSUE = "uk.co.saga.sagaedit.issue_2026_12";
    KGMultipleStoreAuthorisation store;

    @Before
    public void noStoreChosenYet() {
        // storeToBuyFrom is static and a chosen store is kept once picked, so without this reset a
        // choice from an earlier test would carry over and decide the store here.
        KGMultipleStoreAuthorisation.storeToBuyFrom = Store.UNDEFINED;
        store = app().authorisation();
    }

    /**
     * Each answer is stored as {user, password, error}. Answers may arrive later, so callers
     * either wait for the list to fill or read it right away when the store replies within the
     * call.
     */
    private List<Object[]> request(String sku) {
        List<Object[]> answers = new ArrayList<>();
        store.requestCredentialsForProductIdentifier(sku, (id, user, password, headers, error) -> answers.add(new Object[] {user, password, error}));
        return answers;
    }

    /**
     * One fixed Amazon user, shared by every user data and purchase response built below.
     */
    private static final UserData READER = new UserDataBuilder().setUserId("reader").setMarketplace("GB").build();

    private static UserDataResponse userData(UserDataResponse.RequestStatus status) {
        return new UserDataResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(READER).build();
    }

    /**
     * A null receiptId builds a response with no receipt, as used for the INVALID_SKU refusal;
     * otherwise the receipt is an entitled receipt for ISSUE.
     */
    private static PurchaseResponse purchase(PurchaseResponse.RequestStatus status, String receiptId) {
        return new PurchaseResponseBuilder().setRequestId(new RequestId()).setRequestStatus(status).setUserData(READER)
                .setReceipt(receiptId == null ? null : new ReceiptBuilder().setReceiptId(receiptId).setSku(ISSUE)
                        .setProductType(ProductType.ENTITLED).setPurchaseDate(new Date()).build()).build();
    }

    @Test
    public void theConnectedGoogleStoreIsChosenAndAnswers() {
        // The Google store connects and loads prices in the background, so the test waits for both
        // price and message before asserting through the multi-store object.
        waitFor(() -> app().googleAuthorisation().price(ISSUE) != null && app().googleAuthorisation().message() != null);
        assertEquals("http://schema.pugpig.com/productid/google", store.key());
        assertEquals("£5.49", store.price(ISSUE));
        assertEquals("GBP", store.getPriceCurrency(ISSUE));
        assertEquals(5.49, store.getPriceValue(ISSUE), 0.0001);
        assertTrue(store.canPurchaseProductIdentifier(ISSUE));
        assertEquals("No active subscription", store.message());

        // The next purchase flow ends with OK, so the request below completes with credentials
        // rather than an error.
        PlayStore.endNextPurchaseFlowWith(BillingResponseCode.OK);
        List<Object[]> answers = request(ISSUE);
        waitFor(() -> !answers.isEmpty());
        // The username handed back is the device identity.
        assertEquals(DeviceIdentity.deviceIdentity(), answers.get(0)[0]);
        assertTrue(store.hasPurchasedProductIdentifier(ISSUE));
    }

    @Test
    public void withoutAnyStoreNothingIsSoldAndTheChoiceIsNotKept() {
        // With no store chosen, the request is answered within the call: one answer with code -1
        // and no user.
        List<Object[]> answers = request(ISSUE);
        assertEquals(1, answers.size());
        assertEquals(-1, ((AuthError) answers.get(0)[2]).code());
        assertNull(answers.get(0)[0]);
        assertNull(store.price(ISSUE));
        assertEquals(0, store.getPriceValue(ISSUE), 0);
        // A refused request does not fix the choice.
        assertEquals(Store.UNDEFINED, KGMultipleStoreAuthorisation.storeToBuyFrom);

        // Once chosen, the store is kept even when it goes away.
        waitFor(() -> store.findStoreToBuyFrom() == Store.GOOGLE_STORE);
        // Once findStoreToBuyFrom has returned GOOGLE_STORE, terminating the app does not clear
        // the static choice.
        app().onTerminate();
        assertEquals(Store.GOOGLE_STORE, store.findStoreToBuyFrom());
    }

    @Test
    public void developmentModeChoosesTheTestStore() {
        store.addTestStore("vendor", "shared");
        // Adding the test store alone leaves the choice undefined; only Development Mode in the
        // config makes it TEST_STORE.
        assertEquals(Store.UNDEFINED, store.findStoreToBuyFrom());
        PPConfig.config().setObject(true, "Development Mode");
        try {
            assertEquals(Store.TEST_STORE, store.findStoreToBuyFrom());
        } finally {
            // Restored in finally because the config is shared and the other tests run with
            // Development Mode off.
            PPConfig.config().setObject(false, "Development Mode");
        }
    }

    @Test
    public void theInstallerPackageNamesTheStore() {
        store.addAmazon("vendor", "shared");
        // The installer package name selects the store: com.amazon.venezia gives AMAZON_STORE and
        // com.android.vending gives GOOGLE_STORE.
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.amazon.venezia");
        assertEquals(Store.AMAZON_STORE, store.findStoreToBuyFrom());
        // Without this reset the kept AMAZON_STORE choice would be returned again and the second
        // installer name would be ignored.
        KGMultipleStoreAuthorisation.storeToBuyFrom = Store.UNDEFINED;
        app().getPackageManager().setInstallerPackageName(app().getPackageName(), "com.android.vending");
        assertEquals(Store.GOOGLE_STORE, store.findStoreToBuyFrom());
    }

    @Test
    public void amazonIsChosenWhenItAnswersAndAsSandboxWhenItSaysNo() {
        // An empty first argument leaves amazonAuthorisation null, so the Amazon store is created
        // only with a non-empty value.
        store.addAmazon("", "shared");
        assertNull(store.amazonAuthorisation);
        store.addAmazon("vendor", "shared");
        AmazonAuthorisation amazon = (AmazonAuthorisation) store.amazonAuthorisation;
        assertEquals(Store.UNDEFINED, store.findStoreToBuyFrom());
        // Even a FAILED user data response makes Amazon the chosen store; its price currency then
        // reads as an empty string.
        amazon.onUserDataResponse(userData(UserDataResponse.RequestStatus.FAILED));
        assertEquals(Store.AMAZON_STORE, store.findStoreToBuyFrom());
        assertEquals("", store.getPriceCurrency(ISSUE));
        // Cleared so the SUCCESSFUL response is judged on its own rather than by the kept choice.
        KGMultipleStoreAuthorisation.storeToBuyFrom = Store.UNDEFINED;
        amazon.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL));
        assertEquals(Store.AMAZON_STORE, store.findStoreToBuyFrom());
    }

    @Test
    public void introPricesOnlyWithoutTrialAndForNewSubscribers() {
        String annual = "uk.co.saga.sagaedit.sub_annual";
        // The annual price starts at £29.99, the introductory price, and becomes the regular
        // £39.99 once the annual SKU has been owned.
        waitFor(() -> store.price(annual) != null && store.price(ISSUE) != null);
        assertEquals("£29.99", store.price(annual));
        assertEquals("£3.99", store.price("uk.co.saga.sagaedit.sub_monthly"));
        assertEquals("£5.49", store.price(ISSUE));
        PlayStore.givePurchase(annual);
        // The foreground notification makes the Google authorisation query purchases again, which
        // is how the purchase given by PlayStore becomes known.
        NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null, null);
        waitFor(() -> app().googleAuthorisation().hasPreviouslyOwned(annual));
        assertEquals("£39.99", store.price(annual));
    }

    @Test
    public void transactionIdsOfEachStore() {
        // getTransactionId gives the receipt id of an Amazon PurchaseResponse and the order id of
        // a Google Purchase; here a String gives null.
        assertEquals("r-1", store.getTransactionId(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, "r-1")));
        Purchase google = PlayStore.givePurchase(ISSUE);
        assertEquals(google.getOrderId(), store.getTransactionId(google));
        assertNull(store.getTransactionId("receipt"));
    }

    @Test
    public void anAmazonPurchaseEndsInSharedSecretCredentials() {
        store.addAmazon("vendor", "shared");
        AmazonAuthorisation amazon = (AmazonAuthorisation) store.amazonAuthorisation;
        amazon.onUserDataResponse(userData(UserDataResponse.RequestStatus.SUCCESSFUL));
        // Exactly one KGAuthChangeNotification from the Amazon authorisation is expected for the
        // successful purchase below.
        Counter changes = new Counter("KGAuthChangeNotification", amazon);

        List<Object[]> answers = request(ISSUE);
        // The request stays pending until this purchase response is delivered, so its answer is
        // read only after the call.
        amazon.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.SUCCESSFUL, "r-2"));
        String device = DeviceIdentity.deviceIdentity();
        assertEquals(device, answers.get(0)[0]);
        // The password is derived from the SKU, the device identity and the second argument given
        // to addAmazon, and it is 40 characters long.
        assertEquals(AuthHelper.sharedSecretPassword(ISSUE, device, "shared"), answers.get(0)[1]);
        assertEquals(40, ((String) answers.get(0)[1]).length());
        assertTrue(store.hasPurchasedProductIdentifier(ISSUE));
        assertEquals(1, changes.count);

        List<Object[]> refused = request("uk.co.saga.sagaedit.issue_2026_11");
        // An INVALID_SKU response with no receipt answers the pending request with code -5.
        amazon.onPurchaseResponse(purchase(PurchaseResponse.RequestStatus.INVALID_SKU, null));
        assertEquals(-5, ((AuthError) refused.get(0)[2]).code());
    }

    @Test
    public void testStorePurchasesAreConfirmedOrCancelled() {
        Robolectric.buildActivity(Activity.class).setup();
        store.addTestStore("vendor", "shared");
        PPConfig.config().setObject(true, "Development Mode");
        try {
            // The test store's prices are read only after the document manager has documents; each
            // issue then sells at $0.00 in USD.
            waitFor(() -> !DocumentManager.sharedManager().documents().isEmpty());
            assertEquals("$0.00", store.price(ISSUE));
            assertEquals("USD", store.getPriceCurrency(ISSUE));

            // The request opens an AlertDialog. Its positive button confirms the purchase and
            // yields shared-secret credentials; the negative button yields code -3.
            List<Object[]> bought = request(ISSUE);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> !bought.isEmpty());
            assertEquals(AuthHelper.sharedSecretPassword(ISSUE, DeviceIdentity.deviceIdentity(), "shared"), bought.get(0)[1]);
            assertTrue(store.testStoreAuthorisation.hasPurchasedProductIdentifier(ISSUE));

            List<Object[]> cancelled = request("uk.co.saga.sagaedit.issue_2026_11");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            waitFor(() -> !cancelled.isEmpty());
            assertEquals(-3, ((AuthError) cancelled.get(0)[2]).code());
            // A SKU the test store does not sell is refused with -5 inside the call, so get(0)
            // works without waiting.
            assertEquals(-5, ((AuthError) request("not.sold").get(0)[2]).code());
        } finally {
            PPConfig.config().setObject(false, "Development Mode");
        }
    }
}
