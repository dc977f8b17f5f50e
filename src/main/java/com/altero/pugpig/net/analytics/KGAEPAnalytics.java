/*
 * Sends the app's analytics events and screen views to the MobileCore SDK and keeps its Identity
 * ids in step with the reader's subscriber status. init must run first: it sets the SDK's log
 * level, registers its extensions, and starts it. Once start completes, the class registers itself
 * for activity callbacks so that resume and pause drive the SDK's lifecycle sessions. When
 * identifier syncing is configured, notifications call syncIdentifiers. That method compares the
 * current status with the last one it sent, kept in subscriberState, so each status change is sent
 * only once.
 */
package com.altero.pugpig.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Campaign;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.InvalidInitException;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;
import com.adobe.marketing.mobile.VisitorID;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class KGAEPAnalytics extends SimpleAnalytics implements Application.ActivityLifecycleCallbacks {

    /**
     * Set only when the app context is an Application. It is used to register the activity
     * callbacks and is handed to MobileCore again on every resume.
     */
    private Application application;

    /**
     * Last subscriber status sent to Identity. It starts as null, so the first non-empty status
     * always triggers a sync.
     */
    private String subscriberState;
    /**
     * Holds only the config entries that have both idType and idValueScheme. It stays empty when
     * the App Id is missing, and then no observers are registered.
     */
    private ArrayList<Dictionary> syncIdentifiersConfig = new ArrayList<>();

    /**
     * Keeps letters, digits, '.' and '_' and drops every other character, so "Page Name-2" becomes
     * "PageName2". Character.isLetterOrDigit is Unicode-aware, so accented letters survive.
     */
    private static String escapedKey(String key) {
        StringBuilder escaped = new StringBuilder();
        for (int i = 0; i < key.length(); ++i) {
            char ch = key.charAt(i);
            if (Character.isLetterOrDigit(ch) || ch == '.' || ch == '_') {
                escaped.append(ch);
            }
        }
        return escaped.toString();
    }

    private static Map<String,String> mapContext(Map<String,Object> properties)
    {
        Map<String,String> map = new HashMap<>();
        for (String key: properties.keySet()) {
            Object value = properties.get(key);
            if (value instanceof ArrayList) {
                ArrayList list = (ArrayList)value;
                if (list.size() > 0) {
                    value = list.get(0);
                }
            }
            if (value instanceof String) {
                if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    key = key.substring("http://schema.pugpig.com/custom_analytics/".length());
                }
                else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                    key = key.substring("http://schema.pugpig.com/custom_tags/".length());
                }
                else if (key.startsWith("http://schema.pugpig.com/attribute/")) {
                    key = key.substring("http://schema.pugpig.com/attribute/".length());
                }
                map.put(escapedKey(key), (String)value);
            }
        }
        return map;
    }

    // Invoked by name through NotificationCenter
    private void syncIdentifiers() {
        if (syncIdentifiersConfig.isEmpty()) {
            return;
        }

        String subscriberStatus = context().stringForKey("KGAnalyticsContextSubscriberStatus");
        // An empty status, or the same status as last time, does nothing, so repeated
        // notifications do not resend ids.
        if (!TextUtils.isEmpty(subscriberStatus) && !subscriberStatus.equals(subscriberState)) {
            subscriberState = subscriberStatus;
            Dictionary props = customUserProperties();
            // Only these two statuses count as authenticated; every other status is sent as
            // LOGGED_OUT.
            Boolean subscribed = subscriberStatus.equals("ExistingSubscriber") || subscriberStatus.equals("InactiveSubscriber");
            Map<String, String> ids = new HashMap<>();
            for (Dictionary conf : syncIdentifiersConfig) {
                // Each id value is the first element of the list stored under idValueScheme in the
                // custom user properties. When that list is missing or empty, the idType is still
                // sent, with a null value.
                ArrayList values = (ArrayList)props.objectForKey(conf.stringForKey("idValueScheme"));
                ids.put(conf.stringForKey("idType"), values != null && !values.isEmpty() ? (String)values.get(0) : null);
            }
            Identity.syncIdentifiers(ids, subscribed ? VisitorID.AuthenticationState.AUTHENTICATED : VisitorID.AuthenticationState.LOGGED_OUT);
        }
    }

    @Override
    public Object init(Dictionary config) {

        // Without an Application context, no SDK setup happens and syncIdentifiersConfig stays
        // empty. That also leaves the observers below unregistered.
        if (com.altero.pugpig.app.Application.context() instanceof Application) {
            this.application = (Application)com.altero.pugpig.app.Application.context();

            final String appId = (String)config.objectForKey("App Id");
            // 1 maps to WARNING, 2 to DEBUG and 3 to VERBOSE; any other value keeps ERROR.
            int logLevel = config.integerForKey("Log Level");
            LoggingMode loggingMode = LoggingMode.ERROR;
            switch (logLevel) {
                case 1:
                    loggingMode = LoggingMode.WARNING;
                    break;
                case 2:
                    loggingMode = LoggingMode.DEBUG;
                    break;
                case 3:
                    loggingMode = LoggingMode.VERBOSE;
                    break;
            }

            MobileCore.setApplication(this.application);
            MobileCore.setLogLevel(loggingMode);
            // With no App Id, no extension is registered and the SDK is never started. trackEvent
            // and trackScreen still forward their calls to MobileCore.
            if (appId == null || appId.length() == 0) {
                PPLog.Log("Adobe Experience Platform integration: App Id missing");
            }
            else {
                ArrayList<Dictionary> syncIdentifiers = (ArrayList)config.objectForKey("syncIdentifiers");
                // A missing syncIdentifiers list is treated as empty.
                for (Dictionary syncId: syncIdentifiers != null ? syncIdentifiers : new ArrayList<Dictionary>()) {
                    String idType = syncId.stringForKey("idType");
                    String idValueScheme = syncId.stringForKey("idValueScheme");

                    // Entries lacking either key are skipped without logging.
                    if (!TextUtils.isEmpty(idType) && !TextUtils.isEmpty(idValueScheme)) {
                        syncIdentifiersConfig.add(syncId);
                    }
                }
                PPLog.Log("Adobe Experience Platform syncIdentifiers is " + (syncIdentifiersConfig.isEmpty() ? "not configured" : "configured"));

                PPLog.Log("Adobe Experience Platform starting");
                try {
                    // All extensions are registered before MobileCore.start. An
                    // InvalidInitException from any call in this block skips the remaining steps,
                    // including start.
                    Analytics.registerExtension();
                    Campaign.registerExtension();
                    UserProfile.registerExtension();
                    Identity.registerExtension();
                    Lifecycle.registerExtension();
                    Signal.registerExtension();
                    MobileCore.start(new AdobeCallback() {
                        @Override
                        public void call(Object o) {
                            // The app id is configured and the activity callbacks are registered
                            // only once start has called back. Resumes that happen before then are
                            // not reported to Lifecycle.
                            MobileCore.configureWithAppID(appId);
                            application.registerActivityLifecycleCallbacks(KGAEPAnalytics.this);

                            PPLog.Log("Adobe Experience Platform started successfully");
                        }
                    });
                } catch (InvalidInitException e) {
                    PPLog.Log("Adobe Experience Platform integration: failed to initialise (%s)", e.toString());
                }
            }
        }
        else {
            PPLog.Log("Adobe Experience Platform integration couldn't start (no application ready)");
        }

        if (!syncIdentifiersConfig.isEmpty()) {
            // Both notifications call syncIdentifiers by name, so renaming that method breaks the
            // sync.
            NotificationCenter.addObserver(this, "syncIdentifiers", DocumentManager.OPDSChangedNotification, null);
            NotificationCenter.addObserver(this, "syncIdentifiers", "KGAuthChangeNotification", null);
        }

        // The superclass init runs on every path, after this class's own setup.
        return super.init(config);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Each resume sets the Application again and opens a lifecycle session with no extra data.
        // The matching lifecyclePause comes from onActivityPaused.
        MobileCore.setApplication(application);
        MobileCore.lifecycleStart(null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MobileCore.lifecyclePause();
    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void trackEvent(String category, HashMap<String,Object> properties) {
        // Events go to trackAction and screens to trackState, both with the same mapped context.
        MobileCore.trackAction(category, mapContext(properties));
    }

    @Override
    public void trackScreen(String title, HashMap<String,Object> properties) {
        MobileCore.trackState(title, mapContext(properties));
    }
}
