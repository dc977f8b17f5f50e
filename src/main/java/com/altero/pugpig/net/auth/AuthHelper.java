package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.app.AlertDialog;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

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

    /** The password of a store that shares a secret with the server: hex SHA-1 of productId:username:sharedSecret. */
    public static String sharedSecretPassword(String productId, String username, String sharedSecret) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((productId + ":" + username + ":" + sharedSecret).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
