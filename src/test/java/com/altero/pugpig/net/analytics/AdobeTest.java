/*
 * Tests the analytics module without a network by reading the SDK calls back as log lines under
 * the AEP tag; hits() filters those lines by the call name they start with. The tests cover
 * start-up and lifecycle, the mapping of properties onto events and screens, the identity sync
 * after a purchase, token forwarding, and notifications that are received or tapped. AppHarness
 * provides the running app and clears the observers and PlayStore after each test.
 */
package com.altero.pugpig.net.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.altero.pugpig.AppHarness;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.pushnotification.KGFirebaseMessagingService;
import com.altero.pugpig.net.pushnotification.KGPushNotificationActivity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.android.billingclient.api.PlayStore;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class AdobeTest extends AppHarness {

    /** The hits the SDK would have sent, in order. */
    private static List<String> hits(String kind) {
        // A hit's kind is the start of its line, so "trackAction Opened" matches only actions
        // named Opened; the order is the log's order.
        return ShadowLog.getLogsForTag("AEP").stream().map(item -> item.msg).filter(msg -> msg.startsWith(kind)).collect(Collectors.toList());
    }

    @Test
    public void startRegistersExtensionsThenConfiguresAndFollowsTheLifecycle() {
        // The six extension registrations are already logged when the test starts, before any
        // looper run.
        assertEquals(6, hits("registerExtension").size());
        // Configuration is logged later, so the looper runs until it appears.
        waitFor(() -> !hits("configureWithAppID").isEmpty());
        assertTrue(hits("configureWithAppID").get(0).startsWith("configureWithAppID saga/sagaedit/launch-production"));

        // Building and resuming an activity gives exactly one lifecycle start, and pausing it
        // gives one lifecycle pause.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertEquals(1, hits("lifecycleStart").size());
        activity.pause();
        assertEquals(1, hits("lifecyclePause").size());

        // Without an App Id nothing is registered or observed.
        ShadowLog.clear();
        // A fresh instance is started with an empty configuration, and the log has just been
        // cleared, so only its own lines are checked.
        new KGAEPAnalytics().init(new Dictionary());
        assertTrue(logged("App Id missing"));
        assertTrue(hits("registerExtension").isEmpty());

        // An App Id without syncIdentifiers still starts, with nothing to sync.
        Dictionary config = new Dictionary();
        config.setObject("saga/test", "App Id");
        new KGAEPAnalytics().init(config);
        // Six registrations again show that the start is otherwise complete when no identity sync
        // is configured.
        assertTrue(logged("syncIdentifiers is not configured"));
        assertEquals(6, hits("registerExtension").size());
    }

    @Test
    public void eventsAndScreensSendTheirMappedContext() {
        HashMap<String, Object> properties = new HashMap<>();
        // This key must come out as pagetitlemain and the list as section=Travel, while the number
        // and the empty list are left out of the context.
        properties.put("http://schema.pugpig.com/custom_analytics/page-title (main)", "Contents");
        properties.put("http://schema.pugpig.com/custom_tags/section", new ArrayList<>(List.of("Travel", "Food")));
        properties.put("http://schema.pugpig.com/attribute/count", 3);
        properties.put("empty", new ArrayList<>());

        app().analytics().trackEvent("Opened", properties);
        app().analytics().trackScreen("Library", properties);
        for (String hit : List.of(hits("trackAction Opened").get(0), hits("trackState Library").get(0))) {
            assertTrue(hit.contains("pagetitlemain=Contents") && hit.contains("section=Travel"));
            assertFalse(hit.contains("count") || hit.contains("empty"));
        }
    }

    @Test
    public void identitiesSyncWhenTheSubscriberStatusChanges() {
        // Waits for the first sync and for a subscription message, so the store check at start has
        // finished before a purchase is given.
        waitFor(() -> hits("syncIdentifiers").size() == 1 && app().googleAuthorisation().message() != null);
        assertTrue(hits("syncIdentifiers").get(0).contains("LOGGED_OUT"));

        // The order id of the granted purchase is the subscriber id that the second sync must
        // carry.
        String id = PlayStore.givePurchase("uk.co.saga.sagaedit.sub_monthly").getOrderId();
        // This notification triggers the new purchase check that the test then waits for.
        NotificationCenter.postNotification(Application.WillEnterForegroundNotification, null, null);
        waitFor(() -> app().googleAuthorisation().message().startsWith("Subscribed"));
        // The status change sends identifiers exactly once more, now as authenticated.
        assertEquals(2, hits("syncIdentifiers").size());
        assertTrue(hits("syncIdentifiers").get(1).startsWith("syncIdentifiers {saga_subscriber_id=" + id + "} AUTHENTICATED"));
        assertEquals("ExistingSubscriber", app().analytics().context().stringForKey("KGAnalyticsContextSubscriberStatus"));
    }

    @Test
    public void newTokensGoToAdobe() {
        // The token goes from the service through the application's push provider to
        // setPushIdentifier.
        Robolectric.setupService(KGFirebaseMessagingService.class).onNewToken("token-1");
        assertEquals(1, hits("setPushIdentifier token-1").size());
    }

    /**
     * The bundle mixes data keys with gcm.notification keys, so the test can tell which title and
     * body the notification shows.
     */
    private static RemoteMessage message(String uri, boolean withIds) {
        Bundle bundle = new Bundle();
        bundle.putString("title", "Data title");
        bundle.putString("body", "Data body");
        bundle.putString("uri", uri);
        if (withIds) {
            bundle.putString("_dId", "d1");
            bundle.putString("_mId", "m1");
        }
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.notification.title", "New issue");
        bundle.putString("gcm.notification.body", "December is here");
        return new RemoteMessage(bundle);
    }

    @Test
    public void messagesShowANotificationTrackAndOpenAppLinks() {
        KGFirebaseMessagingService service = Robolectric.setupService(KGFirebaseMessagingService.class);
        service.onMessageReceived(message("sagaedit://edition/saga-2026-12", true));

        NotificationManager manager = app().getSystemService(NotificationManager.class);
        // The second message is read back under the same id, so each new message replaces the
        // earlier notification.
        Notification notification = shadowOf(manager).getNotification(101);
        assertEquals("New issue", shadowOf(notification).getContentTitle().toString());
        assertEquals("December is here", shadowOf(notification).getContentText().toString());
        // The message's _dId reaches the tap intent as deliveryId, next to the link.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(KGPushNotificationActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("sagaedit://edition/saga-2026-12", tap.getStringExtra("uri"));
        assertEquals("d1", tap.getStringExtra("deliveryId"));
        assertTrue(hits("trackAction tracking").get(0).contains("action=7"));
        // A link with an app scheme opens as soon as the message arrives, with
        // FLAG_ACTIVITY_NEW_TASK because it is started outside an activity.
        Intent opened = shadowOf(app()).getNextStartedActivity();
        assertEquals("sagaedit://edition/saga-2026-12", opened.getDataString());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A web page waits for the tap, and without both ids nothing is tracked.
        ShadowLog.clear();
        // An https link must not open on arrival, but it still rides in the tap intent.
        service.onMessageReceived(message("https://www.saga.co.uk/magazine", false));
        assertEquals("https://www.saga.co.uk/magazine", shadowOf(shadowOf(manager).getNotification(101).contentIntent).getSavedIntent().getStringExtra("uri"));
        assertTrue(hits("trackAction").isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aTapTracksAndOpensTheLink() {
        // A tap intent as the notification would carry it, with deliveryId and broadlogId as the
        // tracking ids.
        Intent tap = new Intent(app(), KGPushNotificationActivity.class)
                .putExtra("deliveryId", "d1").putExtra("broadlogId", "m1").putExtra("uri", "https://www.saga.co.uk/magazine");
        Activity activity = Robolectric.buildActivity(KGPushNotificationActivity.class, tap).setup().get();

        // A tap tracks two actions, in this order, before the link opens.
        List<String> tracked = hits("trackAction tracking");
        assertEquals(2, tracked.size());
        assertTrue(tracked.get(0).contains("action=1"));
        assertTrue(tracked.get(1).contains("action=2"));
        // Unlike on arrival, a web link opens on a tap, and the activity then finishes itself.
        assertEquals("https://www.saga.co.uk/magazine", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
        assertFalse(logged("Nothing on this device opens"));
    }
}
