package com.altero.pugpig.util;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {
    /** The URL, or null when the string is null or not a URL. */
    public static URL URLWithString(String s) {
        try {
            return s != null ? new URL(s) : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
