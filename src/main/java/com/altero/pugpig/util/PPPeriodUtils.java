package com.altero.pugpig.util;

import android.text.TextUtils;

import org.threeten.bp.Period;
import org.threeten.bp.format.DateTimeParseException;

public class PPPeriodUtils {
    /** The ISO 8601 period, or the fallback when the string is empty or not a period. */
    public static Period periodFromString(String s, Period fallback) {
        if (TextUtils.isEmpty(s)) {
            return fallback;
        }
        try {
            return Period.parse(s);
        } catch (DateTimeParseException e) {
            return fallback;
        }
    }

    public static boolean isPositive(Period period) {
        return !period.isZero() && !period.isNegative();
    }
}
