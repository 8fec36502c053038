package de.brilaro.android.core.ui.lifecycle;

import android.app.Activity;

/**
 * Configures the action bar of a user interface state.
 */
public interface ActionbarConfigurator {
    /**
     * Applies the configuration to the activity's action bar.
     */
    void applyConfiguration(Activity activity);
}
