/*
 * Schedules a reflective call on the main looper after a delay, and keeps each scheduled call in a
 * static pending list as a target, selector, argument and Runnable entry so that it can be
 * cancelled. When the call runs, it removes its own entry before invoking the method. Failures,
 * such as a missing method, are logged and not thrown.
 */
package com.altero.pugpig.util;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Runs a named method of a target on the main looper after a delay, with the argument when the
 * method takes one; pending runs can be cancelled.
 */
public class Dispatch {
    private static final ArrayList<Object[]> pending = new ArrayList<>();

    public static void performSelectorAfterDelay(final Object target, final String selector, final Object argument, float seconds) {
        // The entry is created before the lambda so the Runnable can remove itself, and it is
        // filled afterwards because the Runnable must exist before it can be stored.
        final Object[] entry = new Object[4];
        Runnable run = () -> {
            pending.remove(entry);
            try {
                Method method = NotificationCenter.findMethod(target.getClass(), selector, argument != null ? 1 : 0);
                method.setAccessible(true);
                if (argument != null) {
                    method.invoke(target, argument);
                } else {
                    method.invoke(target);
                }
            } catch (Exception e) {
                PPLog.Log("Dispatch: %s failed: %s", selector, e.toString());
            }
        };
        entry[0] = target;
        entry[1] = selector;
        entry[2] = argument;
        entry[3] = run;
        pending.add(entry);
        // The delay is in seconds, so 0.25 becomes 250 ms; the cast truncates any fraction of a
        // millisecond.
        new Handler(Looper.getMainLooper()).postDelayed(run, (long) (seconds * 1000));
    }

    public static void cancelPreviousPerformRequestsWithSelector(Object target, String selector, Object argument) {
        Handler handler = new Handler(Looper.getMainLooper());
        for (Object[] entry : new ArrayList<>(pending)) {
            // The target is matched by identity and the argument by equals, so a null argument
            // cancels only runs that were scheduled with null.
            if (entry[0] == target && selector.equals(entry[1]) && Objects.equals(argument, entry[2])) {
                handler.removeCallbacks((Runnable) entry[3]);
                pending.remove(entry);
            }
        }
    }
}
