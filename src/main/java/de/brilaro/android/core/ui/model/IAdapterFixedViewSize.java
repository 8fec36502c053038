package de.brilaro.android.core.ui.model;

/**
 * An adapter whose item views all have the same size.
 */
public interface IAdapterFixedViewSize {
    int getViewWidth();

    int getViewHeight();
}
