/*
 * Forwards Firebase token refreshes and incoming messages to the application's push provider, but
 * only when that provider implements KGFirebaseEvents; otherwise both are dropped.
 */
package com.altero.pugpig.net.pushnotification;

import com.altero.pugpig.app.Application;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Hands Firebase's messages and token to the app's push provider.
 */
public class KGFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * The provider is looked up again on every call, so the service holds no state of its own; the
     * result is null when the provider lacks KGFirebaseEvents.
     */
    private static KGFirebaseEvents events() {
        Object provider = ((Application) Application.context()).pushProvider();
        return provider instanceof KGFirebaseEvents ? (KGFirebaseEvents) provider : null;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (events() != null) {
            // The boolean result is not used here.
            events().handleOnMessageReceived(remoteMessage);
        }
    }

    @Override
    public void onNewToken(String token) {
        if (events() != null) {
            events().onTokenRefresh(token);
        }
    }
}
