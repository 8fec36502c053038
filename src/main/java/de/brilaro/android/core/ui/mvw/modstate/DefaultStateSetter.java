package de.brilaro.android.core.ui.mvw.modstate;

/**
 * The state handler that resets a child view to its default state; a modular view keeps one at first position.
 */
public abstract class DefaultStateSetter implements ModularChildrenStateHandler {
    @Override
    public boolean isAllowedToClearAllStates() {
        return true;
    }
}
