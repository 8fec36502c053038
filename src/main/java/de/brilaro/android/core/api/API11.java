package de.brilaro.android.core.api;

import android.view.View;

/**
 * Calls available from API 11 on.
 */
public class API11 {
    public static void View_setAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }
}
