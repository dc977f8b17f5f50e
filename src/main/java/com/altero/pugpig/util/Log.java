package com.altero.pugpig.util;

/**
 * Hands on to PPLog.
 */
public class Log {
    public static void log(String format, Object... args) {
        PPLog.Log(format, args);
    }
}
