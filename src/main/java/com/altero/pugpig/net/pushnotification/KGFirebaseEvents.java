/*
 * Callbacks a push provider implements to receive Firebase tokens and messages.
 */
package com.altero.pugpig.net.pushnotification;

import com.google.firebase.messaging.RemoteMessage;

public interface KGFirebaseEvents {
    void onTokenRefresh(String token);

    boolean handleOnMessageReceived(RemoteMessage remoteMessage);
}
