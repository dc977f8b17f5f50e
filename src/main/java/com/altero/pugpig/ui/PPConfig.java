/*
 * Loads settings.json from the app's assets on the first call to config() and keeps the converted
 * tree in a static field for every later call. fromJSON walks the parsed JSON recursively: objects
 * become Dictionary, arrays become ArrayList and JSON null becomes Java null, while strings,
 * numbers and booleans stay as org.json gives them. A missing or malformed file fails with
 * IllegalStateException.
 */
package com.altero.pugpig.ui;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.Dictionary;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * The app's settings: src/main/assets/settings.json, read once into a Dictionary (objects become
 * Dictionary, arrays ArrayList).
 */
public class PPConfig {
    private static Dictionary config;

    public static Dictionary config() {
        if (config == null) {
            try (InputStream in = Application.context().getAssets().open("settings.json")) {
                // The cast holds because the top level is parsed as a JSONObject, which fromJSON
                // always turns into a Dictionary.
                config = (Dictionary) fromJSON(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException("settings.json cannot be read", e);
            }
        }
        return config;
    }

    public static boolean isDevelopmentMode() {
        // Only a JSON true counts, so a missing key or the string "true" gives false.
        return Boolean.TRUE.equals(config().objectForKey("Development Mode"));
    }

    private static Object fromJSON(Object value) {
        if (value instanceof JSONObject) {
            JSONObject json = (JSONObject) value;
            Dictionary dictionary = new Dictionary();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                dictionary.setObject(fromJSON(json.opt(key)), key);
            }
            return dictionary;
        }
        if (value instanceof JSONArray) {
            JSONArray json = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < json.length(); i++) {
                list.add(fromJSON(json.opt(i)));
            }
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }
}
