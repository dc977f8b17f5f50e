package com.altero.pugpig.util;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Delivers named notifications synchronously, in order of registration, by calling each
 * observer's no-argument method named by its selector (private ones too).
 */
public class NotificationCenter {
    private static final ArrayList<Object[]> observers = new ArrayList<>();

    public static void addObserver(Object observer, String selector, String name, Object sender) {
        observers.add(new Object[] { observer, selector, name, sender });
    }

    public static void postNotification(String name, Object sender, Dictionary userInfo) {
        for (Object[] entry : new ArrayList<>(observers)) {
            if (name.equals(entry[2]) && (entry[3] == null || entry[3] == sender)) {
                try {
                    Method method = findMethod(entry[0].getClass(), (String) entry[1], 0);
                    method.setAccessible(true);
                    method.invoke(entry[0]);
                } catch (Exception e) {
                    PPLog.Log("NotificationCenter: %s failed for %s: %s", entry[1], name, e.toString());
                }
            }
        }
    }

    /** The method named selector with the given number of parameters, searched up the class chain. */
    static Method findMethod(Class<?> type, String selector, int parameterCount) throws NoSuchMethodException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(selector) && method.getParameterCount() == parameterCount) {
                    return method;
                }
            }
        }
        throw new NoSuchMethodException(selector);
    }
}
