/*
 * Connects Firebase push messages to Adobe Experience Platform Mobile Core. Token refreshes become
 * the MobileCore push identifier. Incoming messages are shown as local notifications and reported,
 * and opened notifications are reported and turned into a Uri. Message ids are accepted under
 * short keys (_dId, _mId) or long keys (deliveryId, broadlogId). No state is kept between calls.
 */
package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.adobe.marketing.mobile.MobileCore;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.app.PPAppUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPDeepLinkUtils;
import com.altero.pugpig.util.PPLog;

import java.util.HashMap;
import java.util.Map;

public class KGAEPPushProvider implements KGPushProvider, KGFirebaseEvents, KGPushNotificationProcess {

    /**
     * Sends a MobileCore "tracking" action carrying both ids and the action code; a null bundle or
     * a missing id makes it a no-op.
     */
    private void trackAction(String action, Bundle bundle) {
        if (bundle == null) {
            return;
        }

        // A non-empty short key wins; e.g. _dId empty and deliveryId "42" gives "42".
        String deliveryId = bundle.getString("_dId");

        if (TextUtils.isEmpty(deliveryId)) {
            deliveryId = bundle.getString("deliveryId");
        }

        String broadlogId = bundle.getString("_mId");

        if (TextUtils.isEmpty(broadlogId)) {
            broadlogId = bundle.getString("broadlogId");
        }

        //Track the push action only when both ids are known
        if (!TextUtils.isEmpty(deliveryId) && !TextUtils.isEmpty(broadlogId)) {
            PPLog.Log("Adobe Experience Platform tracking push action %s: delivery id %s, message id %s", action, deliveryId, broadlogId);

            HashMap<String, String> data = new HashMap<String, String>();
            data.put("deliveryId", deliveryId);
            data.put("broadlogId", broadlogId);
            data.put("action", action);

            MobileCore.trackAction("tracking", data);
        }
    }

    @Override
    public Object init(Dictionary settings) {
        // Settings are ignored and the provider itself serves as the initialised instance.
        return this;
    }

    @Override
    public Uri processNotification(Bundle extras) {

        // Actions: Tracking
        trackAction("1", extras);

        // The same extras are reported under a second action code, each call checking the ids on
        // its own.
        trackAction("2", extras);

        //Process uri
        if (extras != null) {
            // Only the "uri" extra yields a result; null extras or no "uri" give null.
            String uriIn = extras.getString("uri");

            if (uriIn != null) {
                return Uri.parse(uriIn);
            }
        }

        return null;
    }

    @Override
    public void onTokenRefresh(String token) {
        // The token goes to MobileCore unchanged.
        MobileCore.setPushIdentifier(token);
    }

    @Override
    public boolean handleOnMessageReceived(RemoteMessage remoteMessage) {

        //Process messages
        String title = null;
        String body = null;
        String uriIn = null;
        String deliveryId = null;
        String broadlogId = null;

        //Check message data
        if (remoteMessage.getData().size() > 0) {

            Map<String, String> payload = remoteMessage.getData();
            PPLog.Log("Adobe Experience Platform: Message payload: %s", payload);

            title = payload.get("title");
            body = payload.get("body");
            uriIn = payload.get("uri");

            deliveryId = payload.get("_dId");
            if (TextUtils.isEmpty(deliveryId)) {
                deliveryId = payload.get("deliveryId");
            }

            broadlogId = payload.get("_mId");

            if (TextUtils.isEmpty(broadlogId)) {
                broadlogId = payload.get("broadlogId");
            }
        }

        //Check notification; its title and body take precedence
        if (remoteMessage.getNotification() != null) {
            // When a notification part exists, its title and body replace the payload values, even
            // with null, which then suppresses display.
            title = remoteMessage.getNotification().getTitle();
            body = remoteMessage.getNotification().getBody();
        }

        //Show notification if content available
        if (title != null && body != null) {

            // The bundle stays empty when an id is missing, yet the notification is still shown.
            Bundle bundle  = new Bundle();

            //Track the push action when both ids are known
            if (!TextUtils.isEmpty(deliveryId) && !TextUtils.isEmpty(broadlogId)) {
                bundle.putString("deliveryId", deliveryId);
                bundle.putString("broadlogId", broadlogId);

                trackAction("7", bundle);
            }

            // uriIn may be null here and is passed to deepLinkClickedUri as is.
            PPAppUtils.showNotification(
                    101, title, body, null, PPDeepLinkUtils.deepLinkClickedUri(uriIn), bundle);
        }

        //Start app service directly
        Uri uri =  PPDeepLinkUtils.deepLinkReceivedUri(uriIn);

        if (uri != null) {
            PPAppUtils.startAppService(uri);
        }

        // The message is reported as handled in every case.
        return true;
    }
}
