/*
 * Static helper that reads the default display's metrics for an activity into a new DisplayMetrics
 * on every call.
 */
package de.brilaro.android.core.modules.activity;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen measures of an activity.
 */
public final class ModActScreen {
    private ModActScreen() {
    }

    /**
     * @param withStatusBar   include the status bar
     * @param withNavigation  include the navigation bar
     * @return the metrics of the whole display (or of the app's window if parts are excluded)
     */
    public static DisplayMetrics getRealDisplayMetrics(Activity activity, boolean withStatusBar, boolean withNavigation) {
        DisplayMetrics dm = new DisplayMetrics();
        // Real metrics are used only when both bars are included. Leaving out either one, or both,
        // falls back to getMetrics, whose size may exclude system decorations.
        if (withStatusBar && withNavigation) {
            activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        } else {
            activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
        return dm;
    }
}
