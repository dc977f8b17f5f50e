/*
 * Gives the installation a stable random identifier, created on the first request and stored in
 * the private "DeviceIdentity" preferences.
 */
package com.altero.pugpig.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpig.app.Application;

import java.util.UUID;

public class DeviceIdentity {
    /** A UUID made once for this installation and kept in SharedPreferences. */
    public static String deviceIdentity() {
        SharedPreferences preferences = Application.context().getSharedPreferences("DeviceIdentity", Context.MODE_PRIVATE);
        String identity = preferences.getString("uuid", null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            // apply() writes to disk later, but the in-memory preferences hold the value at once,
            // so later calls in this process read the same UUID.
            preferences.edit().putString("uuid", identity).apply();
        }
        return identity;
    }
}
