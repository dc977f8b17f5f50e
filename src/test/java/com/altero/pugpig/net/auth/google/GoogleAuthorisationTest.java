/*
 * Tests the Google Play authorisation end to end against the billing library's PlayStore test
 * hooks and local HTTP servers: connection, SKU loading, receipt verification, purchase flows,
 * credential requests and termination. readyStore waits until the app's instance has verified its
 * subscription and loaded a price, so tests that start from it see a connected store. credentials
 * waits for the handler's answer, and errorCode reads its AuthError code. Endpoints are pointed at
 * replyServer URLs to make the server return chosen bodies.
 */
package com.altero.pugpig.net.auth.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Base64;

import com.altero.pugpig.AppHarness;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.NotificationCenter;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.PlayStore;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

public class GoogleAuthorisationTest extends AppHarness {
    static final String ISSUE = "uk.co.saga.sagaedit.issue_2026_12";
    static final String MONTHLY = "uk.co.saga.sagaedit.sub_monthly";
    static final String ANNUAL = "uk.co.saga.sagaedit.sub_annual";

    /** The app's store once it has connected, loaded the feed's SKUs and verified the receipt. */
    static GoogleAuthorisation readyStore() {
        GoogleAuthorisation google = app().googleAuthorisation();
        // Waiting on both the verification flag and a loaded price makes the subscription state
        // and prices settled before any assertion.
        waitFor(() -> google.hasVerifiedSubscription && google.price(ISSUE) != null);
        return google;
    }

    /** Asks for credentials; the handler's answer: {username, password, error}. */
    static Object[] credentials(GoogleAuthorisation google, String sku) {
        List<Object[]> answers = new ArrayList<>();
        google.requestCredentialsForProductIdentifier(sku, (id, user, password, headers, error) -> answers.add(new Object[] {user, password, error}));
        // Blocks until the handler answers, so calls that fail within the request and ones that
        // finish later are read the same way.
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }

    static int errorCode(Object[] answer) {
        return ((AuthError) answer[2]).code();
    }

    @Test
    public void startConnectsLoadsTheFeedsSkusAndVerifies() {
        GoogleAuthorisation google = readyStore();
        assertTrue(google.storeIsAvailable());
        assertTrue(google.canPurchaseProductIdentifier(ISSUE));
        assertFalse(google.hasPurchasedProductIdentifier(ISSUE));
        assertFalse(google.isSubscribed());
        assertEquals("No active subscription", google.message());
    }

    @Test
    public void buyingAnIssueEndsInItsCredentials() {
        Robolectric.buildActivity(Activity.class).setup();
        GoogleAuthorisation google = readyStore();
        PlayStore.endNextPurchaseFlowWith(BillingResponseCode.OK);

        Object[] answer = credentials(google, ISSUE);
        assertNull(answer[2]);
        assertEquals(DeviceIdentity.deviceIdentity(), answer[0]);
        // The 40-character password matches the length of the shared-secret passwords the store
        // choice test computes.
        assertEquals(40, ((String) answer[1]).length());
        assertTrue(google.hasPurchasedProductIdentifier(ISSUE));
        // Only the bought issue counts as purchased; another issue does not.
        assertFalse(google.hasPurchasedProductIdentifier("uk.co.saga.sagaedit.issue_2026_11"));
    }

    @Test
    public void subscribingGrantsEveryIssue() {
        GoogleAuthorisation google = readyStore();
        Counter changes = new Counter("KGAuthChangeNotification", google);
        PlayStore.endNextPurchaseFlowWith(BillingResponseCode.OK);

        // The subscription finishes asynchronously; a message starting with "Subscribed" marks
        // that verification has caught up.
        google.subscribe(MONTHLY);
        waitFor(() -> google.message().startsWith("Subscribed"));
        assertTrue(google.isSubscribed());
        // An active subscription grants issues that were never bought one by one.
        assertTrue(google.hasPurchasedProductIdentifier("uk.co.saga.sagaedit.issue_2026_10"));
        assertTrue(google.hasPreviouslyOwned(MONTHLY));
        assertEquals(1, ((List<?>) google.userInfo().objectForKey("http://schema.pugpig.com/attribute/subscriber_id")).size());
        // At least two change notifications are expected; the exact count is not pinned.
        assertTrue(changes.count >= 2);
    }

    @Test
    public void pricesTrialsAndReceiptComeFromTheStore() throws Exception {
        GoogleAuthorisation google = readyStore();
        assertEquals("£5.49", google.price(ISSUE));
        assertEquals("GBP", google.priceCurrency(ISSUE));
        assertEquals(5.49, google.priceValue(ISSUE), 0.0001);
        // Periods are ISO 8601 strings from the store's SKU details: a one-week trial on a monthly
        // period.
        assertEquals("P1W", google.freeTrialPeriod(MONTHLY));
        assertEquals("P1M", google.subscriptionPeriod(MONTHLY));
        // The annual SKU has an introductory price of £29.99 for a one-year period, over one
        // cycle.
        assertEquals("£29.99", google.introductoryPrice(ANNUAL));
        assertEquals("P1Y", google.introductoryPricePeriod(ANNUAL));
        assertEquals(1, google.introductoryPriceCycles(ANNUAL));
        // A SKU the store does not know has a null price and a price value of 0.
        assertNull(google.price("uk.co.saga.sagaedit.issue_1999_01"));
        assertEquals(0, google.priceValue("uk.co.saga.sagaedit.issue_1999_01"), 0);

        // A purchase made elsewhere shows after the app comes back to the front.
        PlayStore.givePurchase(ANNUAL);
        NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null, null);
        waitFor(google::isSubscribed);
        // encodedReceiptData is Base64 of a JSON array with one entry per purchase: "r" holds the
        // purchase JSON and "s" holds its signature as produced by PlayStore.sign.
        JSONArray receipt = new JSONArray(new String(Base64.decode(google.encodedReceiptData(), Base64.DEFAULT)));
        assertEquals(1, receipt.length());
        assertEquals(ANNUAL, receipt.getJSONObject(0).getJSONObject("r").getString("productId"));
        assertEquals(PlayStore.sign(receipt.getJSONObject(0).getJSONObject("r").toString()), receipt.getJSONObject(0).getString("s"));
    }

    @Test
    public void failedPurchaseFlowsEndInTheirErrors() {
        GoogleAuthorisation google = readyStore();
        // Each pair maps a billing response code ending the purchase flow to the AuthError code
        // the request should get.
        int[][] cases = {
                {BillingResponseCode.USER_CANCELED, -3},
                {BillingResponseCode.ITEM_UNAVAILABLE, -5},
                {BillingResponseCode.SERVICE_UNAVAILABLE, -2},
                {BillingResponseCode.ERROR, -1},
        };
        for (int[] c : cases) {
            PlayStore.endNextPurchaseFlowWith(c[0]);
            assertEquals(c[1], errorCode(credentials(google, ISSUE)));
        }
        // With no word from a test, the reader cancels.
        assertEquals(-3, errorCode(credentials(google, ISSUE)));

        // Owned in the store but not known to the app yet.
        PlayStore.givePurchase(ISSUE);
        // Asking again for an item already owned in the store gives -1 with that message, and the
        // app then queries in-app purchases again, as the log line shows.
        Object[] owned = credentials(google, ISSUE);
        assertEquals(-1, errorCode(owned));
        assertEquals("You already own this item.", ((AuthError) owned[2]).getMessage());
        waitFor(() -> logged("inapp purchases query returned 1"));
    }

    @Test
    public void unknownAndUnsellableSkusAreRefusedOnceVerified() {
        GoogleAuthorisation google = readyStore();
        // Once verified, a SKU missing from the feed is refused with -6, and a subscription SKU
        // requested as an edition is refused with -5.
        assertEquals(-6, errorCode(credentials(google, "uk.co.saga.sagaedit.issue_1999_01")));
        assertEquals(-5, errorCode(credentials(google, MONTHLY)));
    }

    @Test
    public void refusedCredentialsGiveTheServersError() throws Exception {
        GoogleAuthorisation google = readyStore();
        // A subscription given by the store and picked up on foreground makes the issue count as
        // purchased, so credential requests go to the edition credentials endpoint.
        PlayStore.givePurchase(MONTHLY);
        NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null, null);
        waitFor(() -> google.hasPurchasedProductIdentifier(ISSUE));

        // Rows hold the reply body, the expected code and the expected message, where null means
        // the message is not checked. An error element without the credentials wrapper is still
        // mapped by its status.
        String[][] cases = {
                {"<credentials><error status=\"PurchaseCancelled\" message=\"Refunded\"/></credentials>", "-3", "Refunded"},
                {"<credentials><error status=\"SubscriptionExpired\" message=\"Expired\"/></credentials>", "-4", "Expired"},
                {"<credentials><error status=\"Blocked\"/></credentials>", "-1", null},
                {"<error status=\"SubscriptionExpired\"/>", "-4", null},
                {"not xml", "-1", null},
        };
        for (String[] c : cases) {
            // %s is where the SKU is placed in the endpoint URL.
            google.editionCredentialsEndpoint = replyServer(200, c[0]) + "edition_credentials?sku=%s";
            Object[] answer = credentials(google, ISSUE);
            assertEquals(Integer.parseInt(c[1]), errorCode(answer));
            if (c[2] != null) {
                assertEquals(c[2], ((AuthError) answer[2]).getMessage());
            }
        }
        // An endpoint nobody answers on gives -2, unlike replies that arrive but are refused.
        google.editionCredentialsEndpoint = "http://127.0.0.1:1/edition_credentials?sku=%s";
        assertEquals(-2, errorCode(credentials(google, ISSUE)));
    }

    @Test
    public void badVerifyAnswersLeaveTheSubscriptionAlone() throws Exception {
        GoogleAuthorisation google = readyStore();
        // An unreachable verify endpoint only logs an error.
        google.verifyEndpoint = "http://127.0.0.1:1/verify_subscription";
        google.refreshData();
        waitFor(() -> logged("GoogleAuth: error"));

        // A reply without a subscription element is rejected and leaves the message unchanged.
        google.verifyEndpoint = replyServer(200, "<other/>");
        google.refreshData();
        waitFor(() -> logged("invalid response from server"));
        assertEquals("No active subscription", google.message());

        // A subscription element without a state attribute is logged and does not make the user
        // subscribed.
        google.verifyEndpoint = replyServer(200, "<subscription message=\"No state\"/>");
        google.refreshData();
        waitFor(() -> logged("no state attribute"));
        assertFalse(google.isSubscribed());

        // An active subscription without an issue list grants every issue.
        google.verifyEndpoint = replyServer(200, "<subscription state=\"active\" message=\"All\"/>");
        google.refreshData();
        waitFor(google::isSubscribed);
        assertTrue(google.hasPurchasedProductIdentifier("any.issue"));
    }

    @Test
    public void terminateFailsThePendingRequests() {
        GoogleAuthorisation google = app().googleAuthorisation();
        List<AuthError> errors = new ArrayList<>();
        // Before the store is ready the request stays pending, so no answer has arrived yet.
        google.requestCredentialsForProductIdentifier(ISSUE, (id, user, password, headers, error) -> errors.add(error));
        assertTrue(errors.isEmpty());

        // Termination answers every pending request with code -1 and marks the store unavailable.
        app().onTerminate();
        assertEquals(1, errors.size());
        assertEquals(-1, errors.get(0).code());
        assertFalse(google.storeIsAvailable());
    }
}
