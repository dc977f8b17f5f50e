/*
 * Posts push-style system notifications and opens links in outside apps. Both go through the
 * application context. showNotification creates the "push" channel on every call, so it has no
 * setup order. Tapping the notification opens KGPushNotificationActivity with the caller's extras
 * and the link as a string.
 */
package com.altero.pugpig.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpig.net.pushnotification.KGPushNotificationActivity;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.util.PPLog;

public class PPAppUtils {
    /**
     * The id of the notification channel, used both to create the channel and to build each
     * notification.
     */
    private static final String CHANNEL = "push";

    /** Posts a notification whose tap opens KGPushNotificationActivity with the extras and the link under "uri". */
    public static void showNotification(int id, String title, String body, Bitmap largeIcon, Uri uri, Bundle extras) {
        Context context = Application.context();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel is created on every call. Android ignores re-creating a channel with the
        // same id, apart from updating its name.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));

        Intent tap = new Intent(context, KGPushNotificationActivity.class);
        if (extras != null) {
            tap.putExtras(extras);
        }
        if (uri != null) {
            // The link is put after the caller's extras, so it replaces any "uri" extra they
            // carried.
            tap.putExtra("uri", uri.toString());
        }
        Notification.Builder notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, id, tap, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (largeIcon != null) {
            notification.setLargeIcon(largeIcon);
        }
        // Posting again with the same id replaces the earlier notification rather than adding a
        // second one.
        manager.notify(id, notification.build());
    }

    /** Opens the link in whatever app takes it; logs when none does. */
    public static void startAppService(Uri uri) {
        try {
            // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
            // application context, not from an activity.
            Application.context().startActivity(new Intent(Intent.ACTION_VIEW, uri).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            PPLog.Log("Nothing on this device opens %s", uri);
        }
    }
}
