package de.brilaro.android.core.api;

import android.os.Build;

/**
 * The API level the app runs on.
 */
public class API {
    public static final int SDK_CURRENT = Build.VERSION.SDK_INT;

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * @return true from Honeycomb (API 11) on
     */
    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    /**
     * @return true from Gingerbread (API 9) on
     */
    public static boolean isGingerbread() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }
}
