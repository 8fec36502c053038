package de.brilaro.android.core.ui.model;

public interface IViewWithSeparator {
    void setSeparatorColor(int color);
}
