package de.brilaro.android.core.ui.model;

public interface IViewWithText {
    void setTextColor(int color);
}
