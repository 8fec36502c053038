package de.brilaro.android.core.api;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Calls of the first API levels: the app's folders on the external storage built by hand.
 */
public class API1 {
    private static File appDir(Context context) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
    }

    public static File Context_getExternalCacheDir(Context context) {
        File dir = new File(appDir(context), "cache");
        dir.mkdirs();
        return dir;
    }

    public static File Context_getExternalFilesDir(Context context) {
        File dir = new File(appDir(context), "files");
        dir.mkdirs();
        return dir;
    }
}
