package com.altero.pugpig.net.pushnotification;

import android.net.Uri;
import android.os.Bundle;

public interface KGPushNotificationProcess {
    /** Handles a tapped notification's extras; the link to open, or null. */
    Uri processNotification(Bundle extras);
}
