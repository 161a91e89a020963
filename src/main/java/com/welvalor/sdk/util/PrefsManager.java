/*
 * Reads and writes string, int and boolean values in one private SharedPreferences file named
 * feedback_sdk_prefs. Every method gets that file through prefs, so with a null context each write
 * does nothing and each read returns the caller's default.
 */
package com.welvalor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's shared preferences. With a null context nothing is stored and the default is returned.
 */
public class PrefsManager {

    private static SharedPreferences prefs(Context context) {
        return context == null ? null : context.getSharedPreferences("feedback_sdk_prefs", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            // apply updates memory at once and writes to disk in the background, so a read right
            // after it already sees the new value.
            sp.edit().putString(key, value).apply();
        }
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences sp = prefs(context);
        // A key stored under another type makes getString throw ClassCastException, so each key
        // must keep a single type.
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putInt(key, value).apply();
        }
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences sp = prefs(context);
        return sp == null ? defValue : sp.getInt(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sp = prefs(context);
        if (sp != null) {
            sp.edit().putBoolean(key, value).apply();
        }
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sp = prefs(context);
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }
}
