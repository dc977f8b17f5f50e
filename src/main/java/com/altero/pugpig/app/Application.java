/*
 * Sets up the app's shared services when the process starts and tracks which activity is on
 * screen. onCreate reads the settings dictionary and builds the web login, the Google store, the
 * multi-store authoriser and the analytics and push providers, creating each optional one only
 * when its section is present. It then starts the document manager. The activity lifecycle
 * callbacks keep a count of started activities and the top activity. Other classes read these
 * through the static context() and topActivity() and the instance getters.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;

import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.analytics.KGAEPAnalytics;
import com.altero.pugpig.net.analytics.SimpleAnalytics;
import com.altero.pugpig.net.auth.KGMultipleStoreAuthorisation;
import com.altero.pugpig.net.auth.SagaWebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.google.GoogleAuthorisation;
import com.altero.pugpig.net.pushnotification.KGAEPPushProvider;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;

/**
 * The app's start: keeps the instance and the top activity, makes the modules that the settings
 * name, and posts the foreground and terminate notifications.
 */
public class Application extends android.app.Application implements android.app.Application.ActivityLifecycleCallbacks {
    /**
     * Posted through NotificationCenter when the app returns to the foreground after every
     * activity had stopped.
     */
    public static final String WillEnterForegroundNotification = "WillEnterForegroundNotification";
    /**
     * Posted from onTerminate, before the superclass runs.
     */
    public static final String WillTerminateNotification = "WillTerminateNotification";

    /**
     * Set at the start of onCreate. Before that, context() and topActivity() give null.
     */
    private static Application instance;

    /**
     * The last activity to resume. It is cleared only when that same activity is destroyed.
     */
    private Activity topActivity;
    /**
     * Activities started but not yet stopped. It rises in onActivityStarted and falls in
     * onActivityStopped.
     */
    private int startedActivities;
    /**
     * Becomes true the first time the count falls to zero. After that it stays true, so each later
     * start from zero posts the foreground notification.
     */
    private boolean wentToBackground;

    private WebLoginProvider loginProvider;
    private GoogleAuthorisation googleAuthorisation;
    private KGMultipleStoreAuthorisation authorisation;
    private SimpleAnalytics analytics;
    private Object pushProvider;

    public static Context context() {
        return instance;
    }

    public static Activity topActivity() {
        return instance != null ? instance.topActivity : null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Registered before any activity can start, so the started count begins at zero and stays
        // balanced.
        registerActivityLifecycleCallbacks(this);

        Dictionary config = PPConfig.config();

        Dictionary webLogin = (Dictionary) config.objectForKey("Web Login");
        if (webLogin != null) {
            loginProvider = new SagaWebLoginProvider(webLogin);
        }

        Dictionary google = (Dictionary) config.objectForKey("Google Play");
        if (google != null) {
            googleAuthorisation = new GoogleAuthorisation(google.stringForKey("Endpoint"), google.stringForKey("Single Issue Prefix"),
                    (ArrayList<String>) google.objectForKey("Subscription SKUs"), DeviceIdentity.deviceIdentity());
        }

        // Always created, even with no store section, so authorisation() never returns null after
        // onCreate.
        authorisation = new KGMultipleStoreAuthorisation();
        if (googleAuthorisation != null) {
            authorisation.addGoogle(googleAuthorisation);
        }
        Dictionary amazon = (Dictionary) config.objectForKey("Amazon");
        if (amazon != null) {
            authorisation.addAmazon(amazon.stringForKey("Vendor Secret"), amazon.stringForKey("Shared Secret"));
        }
        Dictionary testStore = (Dictionary) config.objectForKey("Test Store");
        if (testStore != null) {
            authorisation.addTestStore(testStore.stringForKey("Vendor Secret"), testStore.stringForKey("Shared Secret"));
        }

        Dictionary adobe = (Dictionary) config.objectForKey("Adobe Experience Platform");
        if (adobe != null) {
            // The result of init is cast back to SimpleAnalytics. The push provider is kept only
            // as an Object.
            analytics = (SimpleAnalytics) new KGAEPAnalytics().init(adobe);
            pushProvider = new KGAEPPushProvider().init(adobe);
        }

        // Creating the shared manager starts the asynchronous feed download at launch.
        DocumentManager.sharedManager();
    }

    @Override
    public void onTerminate() {
        NotificationCenter.postNotification(WillTerminateNotification, this, null);
        super.onTerminate();
    }

    public WebLoginProvider loginProvider() {
        return loginProvider;
    }

    public GoogleAuthorisation googleAuthorisation() {
        return googleAuthorisation;
    }

    public KGMultipleStoreAuthorisation authorisation() {
        return authorisation;
    }

    public SimpleAnalytics analytics() {
        return analytics;
    }

    public Object pushProvider() {
        return pushProvider;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Posts only on the first start after the count was zero, and only once the app has been
        // in the background. For example, a cold launch goes 0→1 with wentToBackground false and
        // posts nothing. Stopping that activity goes 1→0 and sets the flag, so the next start goes
        // 0→1 and posts.
        if (startedActivities++ == 0 && wentToBackground) {
            NotificationCenter.postNotification(WillEnterForegroundNotification, this, null);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // The top activity is taken on resume, not on start, so it is the one the user is
        // interacting with.
        topActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The count is decremented before the comparison. Stopping the last of two activities goes
        // 2→1→0, and only the 1→0 step marks the background.
        if (--startedActivities == 0) {
            wentToBackground = true;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is cleared only when the destroyed activity is still the top one, so an
        // activity that has since resumed is kept.
        if (topActivity == activity) {
            topActivity = null;
        }
    }
}
