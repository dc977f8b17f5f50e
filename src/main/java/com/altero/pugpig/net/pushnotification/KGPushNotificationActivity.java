package com.altero.pugpig.net.pushnotification;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.app.PPAppUtils;

/**
 * Opened by a tap on a push notification: hands its extras to the push provider, opens the link
 * that comes back, and finishes.
 */
public class KGPushNotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Object provider = ((Application) Application.context()).pushProvider();
        if (provider instanceof KGPushNotificationProcess) {
            Uri uri = ((KGPushNotificationProcess) provider).processNotification(getIntent().getExtras());
            if (uri != null) {
                PPAppUtils.startAppService(uri);
            }
        }
        finish();
    }
}
