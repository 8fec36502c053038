package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Small values kept in the app's shared preferences.
 */
public final class UtilsStorage {
    private static final String PREFS = "wdy_storage";

    private UtilsStorage() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static int getIntValue(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void setIntValue(Context context, int value, String key) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBooleanValue(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBooleanValue(Context context, boolean value, String key) {
        prefs(context).edit().putBoolean(key, value).apply();
    }
}
