package de.brilaro.android.core.ui;

/**
 * A view that animates a change of its selected state.
 */
public interface IViewHasSelectionAnimation {
    /**
     * Starts the select or deselect animation if the selected state differs from the one shown.
     */
    void startAnimIfNeeded();
}
