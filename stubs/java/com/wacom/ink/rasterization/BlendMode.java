/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.rasterization.BlendMode.
 */
package com.wacom.ink.rasterization;

import android.graphics.PorterDuff;

public enum BlendMode {
    BLENDMODE_NORMAL(PorterDuff.Mode.SRC_OVER),
    BLENDMODE_OVERWRITE(PorterDuff.Mode.SRC),
    BLENDMODE_ERASE(PorterDuff.Mode.DST_OUT);

    final PorterDuff.Mode mMode;

    BlendMode(PorterDuff.Mode mode) {
        mMode = mode;
    }
}
