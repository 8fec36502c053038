/*
 * Turns the display rotation into an ActivityInfo orientation constant and decides whether the
 * status bar suits an orientation. getCurrentOrientation reads the rotation and uses
 * checkIfRotation0IsPortrait to learn whether the device's natural orientation is portrait. For
 * landscape-natural devices it shifts the rotation one quarter before mapping it with
 * rotationToOrientation. Finally it swaps the two landscape values on devices flagged by
 * Devices.Bug. The status-bar checks use a resource flag or the requested orientation combined
 * with the screen class.
 */
package de.brilaro.android.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

import de.brilaro.android.core.R;
import de.brilaro.android.core.api.API;
import de.brilaro.android.core.api.Devices;
import de.brilaro.android.core.ui.UIProperties;

public class UtilOrientation {

    /**
     * Evaluated once, when the class loads.
     */
    private static final boolean mScreenOrientation_SwapLandscape = Devices.Bug.INVERTED_DEVICEORIENTATION_LANDSCAPEMODE.isAffected();

    /**
     * Checks whether the status bar fits the current configuration, based on the
     * statusbar_invisible resource.
     * To check a requested orientation, use {@link #isOrientationFittingForStatusBar(int)}
     */
    public static boolean isOrientationFittingForStatusBar(final Context c) {
        // The boolean resource can differ per configuration, so the answer follows the current
        // resources.
        return !c.getResources().getBoolean(R.bool.statusbar_invisible);
    }


    /**
     * This function tries to check if the usage of the statusbar fits the given orientation.
     * The statusbar should not be used if the orientation is landscape on a smartphone sized
     * screen.
     */
    public static boolean isOrientationFittingForStatusBar(final int requestedOrientation) {
        // if the request orientation is landscape and there is a phone screen like device:
        // dont use the statusbar

        // In any other case: use the statusbar
        return !isRequestedOrientationLandscape(requestedOrientation) || !UIProperties.IsScreenSmarphone();
    }

    public static boolean isDeviceInLandscapeMode(final Context c) {
        // Rotation is reported relative to the device's natural orientation, so it must be
        // normalized before it can be compared with landscape constants.
        final int orientation = getCurrentOrientation(c);
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }


    public static int getCurrentOrientation(final Context c) {
        final WindowManager windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
        int rotation = 0;
        if (windowManager != null) {
            rotation = windowManager.getDefaultDisplay().getRotation();
        }

        int ret = 0;
        // Phone held upright: portrait configuration at ROTATION_0 gives true, and the result is
        // PORTRAIT. Tablet with landscape natural orientation, held level: landscape at ROTATION_0
        // gives false, 0 shifts to 90, and the result is LANDSCAPE.
        if (checkIfRotation0IsPortrait(c, windowManager)) {
            ret = rotationToOrientation(rotation);
        } else {
            ret = rotationToOrientation(shiftRotation(rotation));
        }
        // some devices report the two landscape orientations the wrong way round
        if (mScreenOrientation_SwapLandscape) {
            if (ret == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                ret = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else if (ret == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE) {
                ret = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            }
        }
        return ret;
    }

    /**
     * True when the configuration and the rotation agree on a portrait natural orientation:
     * portrait at 0 or 180, or landscape at 90 or 270.
     */
    private static boolean checkIfRotation0IsPortrait(final Context c, final WindowManager windowManager) {
        final int rotation = windowManager.getDefaultDisplay().getRotation();
        final int orientation = c.getResources().getConfiguration().orientation;
        return (orientation == Configuration.ORIENTATION_PORTRAIT && (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)) || (orientation == Configuration.ORIENTATION_LANDSCAPE && (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270));
    }


    public static int rotationToOrientation(final int rotation) {
        // When API.isGingerbread() holds, each of the four rotations maps to its own orientation,
        // including the reverse ones. Otherwise only PORTRAIT or LANDSCAPE can be returned.
        if (API.isGingerbread()) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                case Surface.ROTATION_90:
                    return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                case Surface.ROTATION_180:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                case Surface.ROTATION_270:
                    return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                default:
                    // Unknown rotation values fall back to portrait.
                    return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        } else {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
                return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
        }
        // In the other branch, rotations 90, 270 and any unknown value all end here as LANDSCAPE.
        return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }

    public static boolean isRequestedOrientationLandscape(final int requestedOrientation) {
        return requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE || requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    /**
     * Advances the rotation one quarter turn, so a landscape-natural device's rotation can be read
     * as if its natural orientation were portrait. For example, 270 wraps to 0; unknown values
     * give 0.
     */
    private static int shiftRotation(int rotation) {
        switch (rotation) {
            case Surface.ROTATION_0:
                return Surface.ROTATION_90;
            case Surface.ROTATION_90:
                return Surface.ROTATION_180;
            case Surface.ROTATION_180:
                return Surface.ROTATION_270;
            case Surface.ROTATION_270:
                return Surface.ROTATION_0;
        }
        return 0;
    }

}
