package de.brilaro.android.core.ui.model;

/**
 * A view whose content loads in the background.
 */
public interface IDataLazy {
    boolean hasFinishedLoading();
}
