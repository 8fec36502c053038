package de.brilaro.android.core.api;

import android.content.Context;

import java.io.File;

/**
 * Calls available from API 8 on.
 */
public class API8 {
    public static File Context_getExternalCacheDir(Context context) {
        return context.getExternalCacheDir();
    }

    public static File Context_getExternalFilesDir(Context context) {
        return context.getExternalFilesDir(null);
    }
}
