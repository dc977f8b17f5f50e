/* STAND-IN for the Adobe Experience Platform mobile SDK (com.adobe.marketing.mobile), which is not served here: only the members that the app calls. */
package com.adobe.marketing.mobile;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Keeps the application, the log level and the app id; each hit that the SDK would send is
 * written to the log (tag "AEP"), one line each, with the app id it would go to.
 */
public class MobileCore {
    static final String TAG = "AEP";

    private static Application application;
    private static LoggingMode logLevel = LoggingMode.ERROR;
    private static String appId;
    private static final List<String> extensions = new ArrayList<>();

    static void hit(String hit) {
        Log.i(TAG, hit + " (app id " + appId + ", log level " + logLevel + ")");
    }

    static void registerExtension(String name) throws InvalidInitException {
        if (application == null) {
            throw new InvalidInitException("MobileCore.setApplication was not called");
        }
        if (!extensions.contains(name)) {
            extensions.add(name);
        }
        Log.i(TAG, "registerExtension " + name);
    }

    public static void setApplication(Application app) {
        application = app;
    }

    public static void setLogLevel(LoggingMode mode) {
        logLevel = mode;
    }

    /** Calls back on the main looper once extensions are registered. */
    public static void start(AdobeCallback callback) {
        if (!extensions.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> callback.call(null));
        }
    }

    public static void configureWithAppID(String id) {
        appId = id;
        hit("configureWithAppID " + id);
    }

    public static void lifecycleStart(Map<String, String> additionalContextData) {
        hit("lifecycleStart " + additionalContextData);
    }

    public static void lifecyclePause() {
        hit("lifecyclePause");
    }

    public static void trackAction(String action, Map<String, String> contextData) {
        hit("trackAction " + action + " " + contextData);
    }

    public static void trackState(String state, Map<String, String> contextData) {
        hit("trackState " + state + " " + contextData);
    }

    public static void setPushIdentifier(String pushIdentifier) {
        hit("setPushIdentifier " + pushIdentifier);
    }
}
