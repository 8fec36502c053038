package de.brilaro.cewe.applib.core.utils;

import de.brilaro.cewe.applib.core.ui.UIController;

public class UtilOrientation {

    /**
     * Checks if the device is in landscape mode
     *
     * @param uic UIController instance
     * @return true if device is in landscape mode, false if not
     */
    @Deprecated
    public static boolean isDeviceInLandscapeMode(UIController uic) {
        // Delegates to the shared orientation helper, using the controller's context.
        return de.brilaro.android.core.utils.UtilOrientation.isDeviceInLandscapeMode(uic.getContext());
    }
}
