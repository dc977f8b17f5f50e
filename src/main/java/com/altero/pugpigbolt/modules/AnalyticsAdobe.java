/*
 * Connects the app's analytics and push interfaces to the Adobe Mobile SDK. The constructor
 * registers the SDK extensions, and only in the registration callback does it configure the app ID
 * and subscribe to activity lifecycle events, whose resume and pause then drive the SDK's
 * lifecycle sessions. Events and screens pass through mapDimensions, which shortens and escapes
 * the dimension keys, before trackAction or trackState. For push, the token goes to the SDK, and
 * incoming messages are parsed, reported with a tracking action when they carry both delivery and
 * message ids, and shown as a local notification.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.marketing.mobile.AdobeCallback;
import com.adobe.marketing.mobile.Analytics;
import com.adobe.marketing.mobile.Campaign;
import com.adobe.marketing.mobile.Identity;
import com.adobe.marketing.mobile.Lifecycle;
import com.adobe.marketing.mobile.LoggingMode;
import com.adobe.marketing.mobile.MobileCore;
import com.adobe.marketing.mobile.MobilePrivacyStatus;
import com.adobe.marketing.mobile.Signal;
import com.adobe.marketing.mobile.UserProfile;
import com.adobe.marketing.mobile.VisitorID;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AnalyticsAdobe extends AnalyticsProvider implements Push, Application.ActivityLifecycleCallbacks {
    /**
     * Cast from App.getContext(), so that context must be the Application instance or construction
     * throws ClassCastException.
     */
    final Application application;

    public AnalyticsAdobe(BoltConfig.AdobeConfig config, boolean isEnabled) {
        super(config, isEnabled);
        application = (Application) App.getContext();
        MobileCore.setApplication(application);
        if (AppUtils.isDebugMode()) {
            MobileCore.setLogLevel(LoggingMode.VERBOSE);
        }

        // The callback below runs only after registration completes, so the app ID and the
        // lifecycle callbacks are not set until then, and resumes before that point start no SDK
        // session.
        List<Class<? extends com.adobe.marketing.mobile.Extension>> extensions = new ArrayList<>();
        extensions.add(Campaign.EXTENSION);
        extensions.add(UserProfile.EXTENSION);
        extensions.add(Identity.EXTENSION);
        extensions.add(Lifecycle.EXTENSION);
        extensions.add(Signal.EXTENSION);
        extensions.add(Analytics.EXTENSION);
        MobileCore.registerExtensions(extensions, new AdobeCallback<Object>() {
            @Override
            public void call(Object o) {
                MobileCore.configureWithAppID(config.appId);

                application.registerActivityLifecycleCallbacks(AnalyticsAdobe.this);

                App.getLog().i("Adobe started successfully");
            }
        });
    }

    @Override
    public String getPushIdentifier() {
        return null;
    }

    @Override
    public String getPushUserIdentifier() {
        return null;
    }

    @Override
    public void sendEvent(String action, String label, String param, Map<String, String> values) {
        // param is a key into values, not a value. For example, sendEvent("share", "Article",
        // "id", {id: "42"}) yields category "Article", param "42", plus the mapped "id" entry.
        // values must be non-null because mapDimensions iterates it.
        Map<String, String> data = mapDimensions(label, param != null ? values.get(param) : null, values);
        MobileCore.trackAction(action, data);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {
        // Resume and pause are paired so each visible activity opens and pauses a lifecycle
        // session. The application is handed to the SDK again before each start.
        MobileCore.setApplication(application);
        MobileCore.lifecycleStart(null);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        MobileCore.lifecyclePause();
    }

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void setScreen(Activity activity, String name, Map<String, String> dimensions) {
        // The screen name is used both as the tracked state and as the "param" dimension, and no
        // "category" is set.
        Map<String, String> data = mapDimensions(null, name, dimensions);
        MobileCore.trackState(name, data);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Disabling sends OPT_OUT to the SDK, and enabling sends OPT_IN.
        MobileCore.setPrivacyStatus(enabled ? MobilePrivacyStatus.OPT_IN : MobilePrivacyStatus.OPT_OUT);
    }

    @Override
    public void setUserInfo(Map<String, String> userDimensions, Map<String, List<String>> userSegments) {
        String userID = com.altero.pugpigbolt.net.analytics.Analytics.UserDimension.userID(userDimensions);
        // A null or empty user id skips the identity sync. The attribute update below still runs.
        if (!TextUtils.isEmpty(userID)) {
            boolean isLoggedIn = App.getAuth().isLoggedIn();
            // The authentication state is read from the current login state at call time, so a
            // later login or logout needs another setUserInfo call to resync.
            Identity.syncIdentifier("userId", userID, isLoggedIn
                    ? VisitorID.AuthenticationState.AUTHENTICATED : VisitorID.AuthenticationState.LOGGED_OUT);

            App.getLog().i("Adobe explicit identity %s, logged %s", userID, isLoggedIn ? "in" : "out");
        }

        Map<String, String> attributes = new HashMap<>();
        for (Map.Entry<String, String> v : userDimensions.entrySet()) {
            // The full user-id key is left out of the attributes, so the id is sent only through
            // the identity sync above.
            if (!"http://schema.pugpig.com/user/id".equals(v.getKey())) {
                attributes.put(escapedKey(com.altero.pugpigbolt.net.analytics.Analytics.UserDimension.shortDimensionFor(v.getKey())), v.getValue());
            }
        }
        UserProfile.updateUserAttributes(attributes);
    }

    @Override
    public void onNewToken(String token) {
        MobileCore.setPushIdentifier(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String title = null;
        String body = null;
        String uriString = null;
        String broadlogId = null;
        String deliveryId = null;
        String campaignName = null;

        // Ids prefer the short keys "_dId" and "_mId" and fall back to the long names when those
        // are missing or empty.
        if (remoteMessage.getData().size() > 0) {
            final Map<String, String> payload = remoteMessage.getData();
            App.getLog().d("Adobe Experience Platform: Message payload: %s", payload);

            title = payload.get("title");
            body = payload.get("body");
            uriString = payload.get("uri");
            campaignName = payload.get("PPCampaign");

            deliveryId = payload.get("_dId");
            if (TextUtils.isEmpty(deliveryId)) {
                deliveryId = payload.get("deliveryId");
            }

            broadlogId = payload.get("_mId");
            if (TextUtils.isEmpty(broadlogId)) {
                broadlogId = payload.get("broadlogId");
            }
        }

        // A notification payload overrides the data title and body
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        // A message missing either title or body is neither tracked nor shown, even if it has ids
        // or a uri.
        if (title != null && body != null) {
            Bundle data = new Bundle();

            if (!TextUtils.isEmpty(deliveryId) && !TextUtils.isEmpty(broadlogId)) {
                data.putString("deliveryId", deliveryId);
                data.putString("broadlogId", broadlogId);

                // The bundle holds only the long key names, so trackAction finds them through its
                // fallback branch.
                trackAction("7", data);
            }

            sendNotification(title, body, uriString != null ? Uri.parse(uriString) : null, campaignName);
        }
    }

    private void sendNotification(String title, String body, Uri uri, String campaignName) {
        // Every message uses notification id 101, and a missing uri reaches the pending-intent
        // helper as null.
        AppUtils.showNotification(App.getContext(), 101, title, body, null,
                AppUtils.getNotificationPendingIntent(uri, campaignName));
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle payload) {
        String result = null;
        if (payload != null) {
            // A null bundle or a missing "uri" key returns null rather than an empty Uri.
            result = payload.getString("uri");
        }
        return result != null ? Uri.parse(result) : null;
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage remoteMessage, String key) {
        // Returns null when the data payload has no such key.
        return remoteMessage.getData().get(key);
    }

    @Override
    public void requestPermission(BaseActivity activity) {
        activity.askNotificationPermission();
    }

    /**
     * Accepts either short or long id keys in the bundle. When either id is empty, only nothing is
     * sent, and there is no log line either.
     */
    private void trackAction(String action, Bundle data) {
        String deliveryId = data.getString("_dId");
        if (TextUtils.isEmpty(deliveryId)) {
            deliveryId = data.getString("deliveryId");
        }

        String broadlogId = data.getString("_mId");
        if (TextUtils.isEmpty(broadlogId)) {
            broadlogId = data.getString("broadlogId");
        }

        if (!TextUtils.isEmpty(deliveryId) && !TextUtils.isEmpty(broadlogId)) {
            App.getLog().i("Adobe Experience Platform tracking push action %s: delivery id %s, message id %s",
                    action, deliveryId, broadlogId);

            Map<String, String> payload = new HashMap<>();
            payload.put("deliveryId", deliveryId);
            payload.put("broadlogId", broadlogId);
            payload.put("action", action);

            // Every push action is reported under the single action name "tracking", with the
            // action code carried as a value.
            MobileCore.trackAction("tracking", payload);
        }
    }

    /**
     * category comes from pageName and param from title, and each is skipped when empty. Dimension
     * keys are added afterwards, so one that escapes to "category" or "param" overwrites them. Two
     * keys that escape alike collapse to one entry, and HashMap iteration decides which value
     * survives.
     */
    private static Map<String, String> mapDimensions(String pageName, String title, Map<String, String> dimensions) {
        Map<String, String> data = new HashMap<>();
        if (!TextUtils.isEmpty(pageName)) {
            data.put("category", pageName);
        }

        if (!TextUtils.isEmpty(title)) {
            data.put("param", title);
        }

        dimensions.forEach((key, value) -> {
            if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                key = key.substring("http://schema.pugpig.com/custom_tags/".length());
            } else {
                key = com.altero.pugpigbolt.net.analytics.Analytics.Dimension.shortDimensionFor(key);
            }

            data.put(escapedKey(key), value);
        });

        return data;
    }

    // Keeps only letters, digits, '.' and '_'
    private static String escapedKey(String string) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits. As examples, "a-b
        // c.d" becomes "abc.d", and a key made only of dropped characters becomes the empty
        // string.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '.' || c == '_') {
                out.append(c);
            }
        }
        return out.toString();
    }
}
