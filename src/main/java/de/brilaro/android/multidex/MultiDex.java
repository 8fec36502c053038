package de.brilaro.android.multidex;

import android.content.Context;

/**
 * Multidex support: on the platform versions the app runs on (API 21+) the runtime loads all dex files itself,
 * so there is nothing to install.
 */
public final class MultiDex {
    private MultiDex() {
    }

    public static void install(Context context) {
        // ART loads secondary dex files natively.
    }
}
