/*
 * Wraps one private SharedPreferences file. Each getter returns the caller's default when the key
 * is absent. Each put writes through apply.
 */
package com.ixtafen.guoj.canvas.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's SharedPreferences.
 */
public class Prefs {
    /**
     * Renaming the file orphans every stored value, such as the counter, noAD and clickedApp keys
     * the app reads through this class.
     */
    private static final String NAME = "canvas";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    /**
     * apply returns before the disk write, but a read right after it already sees the new value in
     * memory.
     */
    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }
}
