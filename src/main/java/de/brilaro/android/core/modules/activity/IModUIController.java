package de.brilaro.android.core.modules.activity;

import de.brilaro.android.core.app.IActivityModule;
import de.brilaro.android.core.ui.lifecycle.UIController;

/**
 * IActivityModule that contains a UIController. {@code Controller} is the type of UIController
 */
@Deprecated
public interface IModUIController<Controller extends UIController<?>> extends IActivityModule {

    /**
     * The module id under which a module exposing a UIController is registered, equal to this
     * interface's fully qualified name.
     */
    public static final String MOD_ID_UICONTROLLER = "de.brilaro.android.core.modules.activity.IModUIController";

    Controller getUIController();
}
