package com.altero.pugpig.util;

import android.net.Uri;
import android.text.TextUtils;

public class PPDeepLinkUtils {
    /** The link to open when the notification is tapped, or null for none. */
    public static Uri deepLinkClickedUri(String link) {
        return TextUtils.isEmpty(link) ? null : Uri.parse(link);
    }

    /** The link to open as soon as the message comes: not a web page, which waits for the tap. */
    public static Uri deepLinkReceivedUri(String link) {
        Uri uri = deepLinkClickedUri(link);
        if (uri == null || "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        return uri;
    }
}
