/*
 * Stand-in for the Wacom ink SDK (WILL for Android), com.wacom.ink.path.PathUtils: the input phase of a
 * touch event. Written from the calls of de.brilaro.wacom.ui.DrawingArea*.
 */
package com.wacom.ink.path;

import android.view.MotionEvent;

public final class PathUtils {
    public enum Phase {
        BEGIN, MOVE, END, UNKNOWN
    }

    private PathUtils() {
    }

    public static Phase getPhaseFromMotionEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return Phase.BEGIN;
            case MotionEvent.ACTION_MOVE:
                return Phase.MOVE;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                return Phase.END;
            default:
                return Phase.UNKNOWN;
        }
    }
}
