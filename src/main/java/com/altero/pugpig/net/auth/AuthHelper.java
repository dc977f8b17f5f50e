package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

public class AuthHelper {
    /** Shows the error in a dialog on the top activity; only logs it when there is none. */
    public static void displayAuthError(AuthError error) {
        PPLog.Log("Authorisation error %d: %s", error.code(), error.getMessage());
        Activity activity = Application.topActivity();
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity)
                    .setMessage(error.getMessage())
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
        }
    }
}
