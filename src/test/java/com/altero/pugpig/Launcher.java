/*
 * A JUnit test used as a runner. It builds an activity and runs the main looper for four seconds
 * of looper time so start-up work can finish. It then prints to standard output what the login
 * provider, the Google Play authorisation, the multi-store authorisation, analytics and the push
 * provider report. The product ids come from the configured subscription SKUs plus one for each
 * document that needs authorisation, and the same list is queried from both authorisers. Analytics
 * hits are read back from the log under the AEP tag.
 */
package com.altero.pugpig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.Dictionary;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The start command (mvn -B test -Dtest=Launcher): the app in its host, Robolectric, against the
 * stand-in server; prints what each module reports. It asserts nothing.
 */
public class Launcher extends AppHarness {

    private static void say(String format, Object... args) {
        System.out.println("[app] " + String.format(format, args));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void start() {
        Application app = app();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 40 rounds of 100 ms advance the looper clock by 4 s, and the 25 ms real sleeps give
        // background threads time to post their results onto the looper between rounds.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(25);
            } catch (InterruptedException ignored) {
            }
        }
        // Compares by identity with the activity built here, so "up" means the app tracked this
        // activity as the topmost one.
        say("started %s, top activity %s", app.getPackageName(), Application.topActivity() == activity ? "up" : "missing");
        say("login provider: %s, reader logged in: %s", app.loginProvider().getClass().getSimpleName(), app.loginProvider().token() != null);

        GoogleAuthorisation google = app.googleAuthorisation();
        say("Google Play connected: %s", google.storeIsAvailable());
        // The list is copied into a new one, so adding document products leaves the
        // configuration's own list unchanged.
        List<String> products = new ArrayList<>((List<String>) ((Dictionary) PPConfig.config().objectForKey("Google Play")).objectForKey("Subscription SKUs"));
        for (Document document : DocumentManager.sharedManager().documents()) {
            if (document.requiresAuthorisation()) {
                // Each document's product id is taken for this authoriser; documents that need no
                // authorisation add nothing.
                products.add(document.productIdForAuthoriser(google));
            }
        }
        for (String product : products) {
            say("  %s: %s, bought: %s", product, google.price(product), google.hasPurchasedProductIdentifier(product));
        }
        say("subscribed: %s, message: %s", google.isSubscribed(), google.message());

        KGMultipleStoreAuthorisation store = app.authorisation();
        say("store chosen: %s", store.key());
        for (String product : products) {
            say("  %s: can buy %s, price %s, currency %s, value %s", product, store.canPurchaseProductIdentifier(product),
                    store.price(product), store.getPriceCurrency(product), store.getPriceValue(product));
        }

        Dictionary adobe = (Dictionary) PPConfig.config().objectForKey("Adobe Experience Platform");
        say("analytics: %s started with app id %s; push: %s", app.analytics().getClass().getSimpleName(),
                adobe.stringForKey("App Id"), app.pushProvider().getClass().getSimpleName());
        // trackScreen and trackEvent get the same properties, so the printed hits show how each
        // call maps them.
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("http://schema.pugpig.com/custom_analytics/edition", "saga-2026-12");
        app.analytics().trackScreen("Library", properties);
        app.analytics().trackEvent("Edition opened", properties);
        for (ShadowLog.LogItem hit : ShadowLog.getLogsForTag("AEP")) {
            say("  hit: %s", hit.msg);
        }
    }
}
