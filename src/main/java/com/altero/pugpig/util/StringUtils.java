/*
 * Small string helpers: string resources looked up by name at run time, and conversions between
 * strings and bytes in a named charset.
 */
package com.altero.pugpig.util;

import android.content.Context;

import com.altero.pugpig.app.Application;

import java.nio.charset.Charset;

public class StringUtils {
    /** The string resource of that name, or the fallback when the app has none. */
    public static String getLocalizedString(String name, String fallback) {
        Context context = Application.context();
        // getIdentifier returns 0 when the app has no string resource of that name, which selects
        // the fallback.
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    public static byte[] stringDataUsingEncoding(String s, String encoding) {
        // An unknown or unsupported encoding name makes Charset.forName throw.
        return s.getBytes(Charset.forName(encoding));
    }

    public static String stringWithData(byte[] data, String encoding) {
        return new String(data, Charset.forName(encoding));
    }
}
