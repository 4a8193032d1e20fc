/*
 * Writes single booleans, strings or removals into one private SharedPreferences file, each
 * through a fresh editor.
 */
package com.peltenix.camthreehundred.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own preferences file.
 */
public class PreferencesHelper {

    private static final String NAME = "camthreehundred";

    public static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putBooleanValue(Context context, String key, boolean value) {
        // apply() updates the in-memory values at once and writes the file in the background, so
        // the caller never waits on storage.
        getSharedPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static void putStringValue(Context context, String key, String value) {
        getSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String key) {
        getSharedPreferences(context).edit().remove(key).apply();
    }
}
