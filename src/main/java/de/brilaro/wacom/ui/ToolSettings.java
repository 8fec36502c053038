package de.brilaro.wacom.ui;

import android.view.ViewGroup;

/**
 * This interface describes the settings panel of a drawing tool.
 */
interface ToolSettings {

    /**
     * Updates the UI of the Interface.
     */
    void update();

    /**
     * Returns the Layout which represents this interface.
     */
    ViewGroup getMainLayout();
}
