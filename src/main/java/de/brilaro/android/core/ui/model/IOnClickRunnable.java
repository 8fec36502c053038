package de.brilaro.android.core.ui.model;

/**
 * A list item that does something when clicked.
 */
public interface IOnClickRunnable {
    void runOnClick();
}
