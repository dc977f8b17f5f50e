package com.altero.pugpig.util;

/**
 * The app's log, written to android.util.Log.
 */
public class PPLog {
    public static final String TAG = "Pugpig";

    public static void Log(String format, Object... args) {
        android.util.Log.i(TAG, args.length == 0 ? format : String.format(format, args));
    }
}
